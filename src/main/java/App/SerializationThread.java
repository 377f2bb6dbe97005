/*
 * Sends one request on a daemon thread and reports success to a listener on the JavaFX thread only
 * when the reply is exactly the four bytes "c_ok". It joins the disconnect listeners when
 * constructed and leaves them after the request; a disconnect interrupts it and counts as a
 * failure.
 */
package App;

import PelmeVo.FxLinks;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javafx.application.Platform;

public class SerializationThread extends Thread implements SerialHandler.DisconnectListener{

    public interface SerializationListener
    {
        void Serialization_Complete(boolean result);
    }

    private final SerializationListener ResultListener;
    private final byte[] RequestData;

    public SerializationThread(byte[] Request, SerializationListener Listener)
    {
        RequestData = Request;
        ResultListener = Listener;
        setDaemon(true);
        FxLinks.Serial_Handler.addDisconnectListener(this);

    }

    @Override
    public void run()
    {
        boolean result;
        SerialHandler.RequestStatus status = null;

        try {
            status = FxLinks.Serial_Handler.sendRequest(RequestData, 0, RequestData.length);

        } catch (InterruptedException ignored){}

        FxLinks.Serial_Handler.removeDisconnectListener(this);
        // Arrays.compare is zero only for equal length and content, and a null RxData compares as
        // nonzero, so a longer, shorter or missing reply fails.
        result = status!=null && !status.Error &&
                (Arrays.compare("c_ok".getBytes(StandardCharsets.UTF_8), status.RxData) == 0);

        Platform.runLater(
                () -> ResultListener.Serialization_Complete(result));

    }

    @Override
    public void SerialDisconnect()
    {
        interrupt();
    }
}
