/*
 * Sends one caller-built request on a daemon thread and hands the outcome to a listener on the
 * JavaFX thread, passing the binary-mode flag back unchanged. It joins the disconnect listeners
 * when constructed and leaves them after the request; a disconnect interrupts it, which is
 * reported as an error.
 */
package App;

import PelmeVo.FxLinks;

import java.util.Objects;

import javafx.application.Platform;

public class RandomCommandThread extends Thread implements SerialHandler.DisconnectListener{

    private final RandomCommandListener ResponseListener;
    private final byte[] RequestData;
    private final boolean ResponseBinMode;

    public interface RandomCommandListener
    {
        void RandomCommand_Complete(boolean Error, boolean Bin_Mode, byte[] ResponseData);
    }

    //Конструктор
    public RandomCommandThread(byte[] Request, boolean ResponseBin, RandomCommandListener Listener)
    {
        // Null arguments fail here, on the caller's thread, rather than inside run.
        RequestData = Objects.requireNonNull(Request);
        ResponseListener = Objects.requireNonNull(Listener);
        ResponseBinMode = ResponseBin;
        setDaemon(true);
        FxLinks.Serial_Handler.addDisconnectListener(this);
    }

    @Override
    public void run()
    {
        SerialHandler.RequestStatus status = null;

        try
        {
            status = FxLinks.Serial_Handler.sendRequest(RequestData, 0, RequestData.length);
        }
        catch (InterruptedException ignored){}


        FxLinks.Serial_Handler.removeDisconnectListener(this);
        // status stays null when interrupted, and any error gives null response data.
        boolean error = status==null || status.Error;
        byte[] result_data = (error ? null : status.RxData);

        Platform.runLater(
                () -> ResponseListener.RandomCommand_Complete(error, ResponseBinMode, result_data));
    }

    @Override
    public void SerialDisconnect()
    {
        interrupt();
    }
}
