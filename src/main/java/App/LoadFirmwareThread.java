/*
 * Uploads firmware on a daemon thread and reports the outcome to a listener on the JavaFX thread.
 * Each of up to three attempts sets the port to the application-mode settings held in FxLinks and
 * asks the device to enter its bootloader. It then switches to the boot settings from
 * DevDesc.ITF_STD and sends the packets in order, each prefixed with the binary device ID and
 * acknowledged by a four-byte reply. The thread joins SerialHandler's disconnect listeners when
 * constructed and leaves them at the end of run; a disconnect interrupts it, which ends the upload
 * as failed.
 */
package App;

import PelmeVo.FxLinks;

import Utils.CRC32_RFC1952;
import Utils.ModbusCRC16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class LoadFirmwareThread extends Thread implements SerialHandler.DisconnectListener{

    public interface LoadFirmwareListener
    {
        void LoadFirmware_Complete(boolean Result);
    }

    private final LoadFirmwareListener LoadFirmwareListener;
    private final ProgressBar FmwProgressBar;
    private final Label FmwProgressLabel;
    private final List<byte[]> FmwDataPackets;

    /**
     * Serves both as the number of whole attempts in run and as the resend budget per packet, so a
     * packet is sent once plus three resends, four times in all.
     */
    private static final int FMW_LOAD_TRY_THR = 3; //Число попыток загрузки пакета прошивки

    //Конструктор
    public LoadFirmwareThread(ProgressBar FmwProgressBar_In, Label FmwProgressLabel_In, List<byte[]> FmwData, LoadFirmwareListener Listener) {

        FmwProgressBar = FmwProgressBar_In;
        FmwProgressLabel = FmwProgressLabel_In;
        FmwDataPackets = FmwData;
        LoadFirmwareListener = Listener;
        FxLinks.Serial_Handler.addDisconnectListener(this);
        setDaemon(true);
    }

    //Основной поток
    @Override
    public void run() {
        boolean result = false;
        // Without an application baudrate, or in MODBUS_RTU mode without the Modbus address the
        // reboot frame needs, nothing is sent and the listener receives false.
        if(FxLinks.ApplModeBaudrate != null && (!FxLinks.ApplModeOptions.MODBUS_RTU.equals(FxLinks.ApplMode) || FxLinks.ApplModeModbusAddr != null)) {
            try {
                for (int TryCounter = FMW_LOAD_TRY_THR; TryCounter != 0; --TryCounter) {
                    Platform.runLater(
                            () ->
                            {
                                FmwProgressBar.setProgress(0);
                                FmwProgressLabel.setText("0 %");
                            }
                    );

                    // An InterruptedException from here skips the remaining attempts, since the
                    // catch sits outside the loop.
                    result = loadFirmwareProcess();

                    if (result) {
                        break;
                    }
                }
            }
            catch (InterruptedException ignored) {
            }
        }
        FxLinks.Serial_Handler.removeDisconnectListener(this);
        // Copied into a final local because the lambda cannot capture result, which the loop
        // reassigns.
        boolean LoadResult = result;

        Platform.runLater(
                () -> LoadFirmwareListener.LoadFirmware_Complete(LoadResult) );

    }

    //Обработчик перехода в режим ожидания прошивки
    private boolean applToBootRequest() throws InterruptedException {
        // Big-endian, so multi-byte fields go out high byte first; the frame is built in place and
        // only the part written so far is sent.
        ByteBuffer buffer = ByteBuffer.allocate(20).order( ByteOrder.BIG_ENDIAN);
        SerialHandler.RequestStatus status;

        switch(FxLinks.ApplMode)
        {
            case BOOTLOADER -> {
                return true;
            }

            case STRING -> {
                buffer.put(("reboot -id " + FxLinks.DeviceID_Str).getBytes(StandardCharsets.UTF_8));
            }

            case BIN -> {
                // The checksum argument is evaluated after the preceding puts have run, so
                // update(buffer) is called on the buffer already holding the fields before it.
                buffer.putShort((short) 14).putShort((short) 0xABCD)
                        .put(FxLinks.DeviceID_Bin).putShort((short)2)
                        .putInt(new CRC32_RFC1952().update(buffer).getValue());
            }

            case MODBUS_RTU -> {
                // Builds a Modbus RTU request with function code 0x06, the standard
                // write-single-register request, followed by its CRC.
                buffer.put(FxLinks.ApplModeModbusAddr.byteValue()).put((byte)0x6)
                        .putShort((short)0xF005).putShort((short)0xEEEE)
                        .putShort(new ModbusCRC16().update(buffer).getValue());
            }
        }

        byte[] packet = new byte[buffer.position()];
        buffer.rewind().get(packet);
        status = FxLinks.Serial_Handler.sendRequest(packet, 0, packet.length);
        // False when sendRequest reports an error, such as no reply within its timeout; the caller
        // uses this only to seed check_next.
        return !status.Error;
    }

    //Основной процесс загрузки прошивки
    private boolean loadFirmwareProcess() throws InterruptedException {
        int  Response, PacketsCounter = 0, fmw_try_cnt = FMW_LOAD_TRY_THR;
        int PacketsLen = FmwDataPackets.size();
        boolean check_next;

        if(!FxLinks.Serial_Handler.setParams(FxLinks.ApplModeBaudrate, FxLinks.ApplModeParity, FxLinks.ApplModeStopBits))
        {
            return false;
        }

        // A failed reboot request starts with check_next set, so if the first packet exhausts its
        // sends the attempt ends instead of skipping ahead.
        check_next = !applToBootRequest();//Запрос на вход в режим ожидания прошивки

        //Установка скоростных параметров для загрузки прошивки
        if(!FxLinks.Serial_Handler.setParams(DevDesc.ITF_STD.BOOT_MODE_STD_BAUDRATE,
                DevDesc.ITF_STD.BOOT_MODE_STD_PARITY, DevDesc.ITF_STD.BOOT_MODE_STD_STOP))
        {
            return false;
        }

        // With an empty packet list the loop never runs and the attempt counts as a success.
        while( PacketsCounter!=PacketsLen )
        {
            // Computed before the send, so it counts acknowledged packets: with 50 packets and 25
            // acknowledged, the bar shows 0.5 and the label shows 50 %.
            double progress = (double) PacketsCounter / PacketsLen;
            int progress_int = PacketsCounter * 100 / PacketsLen;

            Platform.runLater(
                    () ->
                    {
                        FmwProgressBar.setProgress(progress);
                        FmwProgressLabel.setText(progress_int + " %");
                    });

            byte[] fmw_data = FmwDataPackets.get(PacketsCounter);
            byte[] message = new byte[fmw_data.length + FxLinks.DeviceID_Bin.length];
            System.arraycopy(FxLinks.DeviceID_Bin, 0, message, 0, FxLinks.DeviceID_Bin.length);
            System.arraycopy(fmw_data, 0, message, FxLinks.DeviceID_Bin.length, fmw_data.length);

            SerialHandler.RequestStatus status = FxLinks.Serial_Handler.sendRequest(message, 0, message.length);

            // Any error, or a reply of other than four bytes, counts as a failed send.
            if( !status.Error && status.RxData.length==4 )
            {
                // Bytes are assembled high byte first, so the reply bytes 'c', '_', 'o', 'k'
                // produce 0x635F6F6B.
                Response = Byte.toUnsignedInt(status.RxData[0])<<24;
                Response |= Byte.toUnsignedInt(status.RxData[1])<<16;
                Response |= Byte.toUnsignedInt(status.RxData[2])<<8;
                Response |= Byte.toUnsignedInt(status.RxData[3]);

                if(Response == DevDesc.FMW.RESPONSE_SUCCESS)// Код подтверждения приема пакета
                {
                    PacketsCounter++;
                    check_next = false;
                    fmw_try_cnt = FMW_LOAD_TRY_THR;
                    continue;
                }
            }

            TimeUnit.MILLISECONDS.sleep(5);

            if(fmw_try_cnt>0)//если счетчик не ноль, пробуем еще раз
            {
                --fmw_try_cnt;
                continue;
            }

            // After a packet exhausts its sends, the next one is tried with check_next set. Two
            // exhausted packets in a row, or an exhausted last packet with none after it to confirm
            // it, end the attempt, while any success clears the flag.
            if(check_next || PacketsCounter == PacketsLen - 1)//если номер проверяемого блока предыдущий или последний, выходим из процесса
            {
                break;
            }

            //если после 3 неудачных попыток не удалось загрузить текущий пакет, делаем проверку загрузки предыдущего
            ++PacketsCounter;
            // The failed packet is left unconfirmed, and check_next marks that the next packet
            // must be acknowledged for the attempt to go on.
            check_next = true;
            fmw_try_cnt = FMW_LOAD_TRY_THR;
        }

        // A skipped packet also advances the counter, but the last packet can never be skipped, so
        // success means it was acknowledged.
        return PacketsCounter == PacketsLen;
    }

    @Override
    public void SerialDisconnect() {
        // Called on the JavaFX thread by closePort; the interrupt makes a sleep or sendRequest on
        // this thread throw InterruptedException.
        interrupt();
    }
}
