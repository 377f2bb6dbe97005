/*
 * Wraps a single jSerialComm port for blocking request and reply exchanges. open sets the line
 * parameters, starts a write watchdog and registers for port-disconnect events. sendRequest serves
 * one caller at a time: it discards stale input, writes the request and polls until the reply goes
 * quiet. closePort tears the connection down once and notifies disconnect listeners on the JavaFX
 * thread, whether it is reached from the UI, the watchdog, a disconnect event or a port error
 * during a reply. setParams also works on an open port, so a caller can change speed between
 * requests.
 */
package App;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

public class SerialHandler  implements SerialPortDataListener  {

    //Интерфейс для обратного вызова при разрыве связи
    public interface DisconnectListener
    {
        void SerialDisconnect();
    }
    //Интерфейс для обратного вызова при подключении
    public interface ConnectListener
    {
        void SerialConnect();
    }

    /**
     * Worker threads add and remove themselves while closePort iterates; the copy-on-write lists
     * created in the constructor let that iteration run over a snapshot without
     * ConcurrentModificationException.
     */
    private final List<DisconnectListener> DisconnectListeners;
    private final List<ConnectListener> ConnectListeners;
    public void addDisconnectListener(DisconnectListener Listener)
    {
        DisconnectListeners.add(Listener);
    }
    public void removeDisconnectListener(DisconnectListener Listener)
    {
        DisconnectListeners.remove(Listener);
    }

    public void addConnectListener(ConnectListener Listener)
    {
        ConnectListeners.add(Listener);
    }
    public void removeConnectListener(ConnectListener Listener)
    {
        ConnectListeners.remove(Listener);
    }

    /**
     * setParams matches on exactly these spellings, which DevDesc.ITF_STD also uses.
     */
    public static final String PARITY_OPTION_NONE = "NONE";
    public static final String PARITY_OPTION_EVEN = "EVEN";
    public static final String PARITY_OPTION_ODD = "ODD";
    public static final String STOP_BITS_OPTION_1 = "1";
    public static final String STOP_BITS_OPTION_2 = "2";

    public static final LinkedList<String> STOP_BITS_OPTIONS = new LinkedList<>(
            List.of(STOP_BITS_OPTION_1, STOP_BITS_OPTION_2));

    public static final LinkedList<String> PARITY_OPTIONS= new LinkedList<>(
            List.of(PARITY_OPTION_NONE, PARITY_OPTION_EVEN, PARITY_OPTION_ODD));

    /**
     * A silence of this length after reply bytes have arrived ends the reply.
     */
    private static final int COM_RX_PACKET_TIMEOUT_MS = 300;//Время ожидания следующего байта при приеме пакета
    //Таймаут ожидания ответа
    private static final int COM_RX_MESSAGE_TIMEOUT_MS = 1000;

    /**
     * getResponseSync needs the running total to stay below this length, so a reply holds at most
     * 1023 bytes.
     */
    private final byte[] RxData = new byte[1024];//Буфер приема
    private final byte[] RxPurge = new byte[1024];//Дополнительный буфер приема для удаления данных ошибочной операции
                                                    //из регистров приемника
    private boolean PortConnected;

    private SerialPort Serial_Port;
    private final WriteTimeout Write_Timeout;

    /**
     * ClosePortSync makes teardown run once when several threads call closePort; SendRequestSync
     * keeps exchanges from overlapping.
     */
    private final Object ClosePortSync;
    private final Object SendRequestSync;

/*
Структура операции запрос/ответ
 */
    public static class RequestStatus
    {
        /**
         * sendRequest constructs it as true so any early exit reports failure; RxData stays null
         * unless a reply ended by silence.
         */
        public boolean Error;
        public byte[] RxData;
        public RequestStatus(boolean ErrorState)
        {
            Error = ErrorState;
            RxData = null;
        }
    }

    //Внутренний класс для закрытия порта при зависании операции записи
    private static class WriteTimeout
    {
        /**
         * Set by the sending thread and read by the watchdog thread.
         */
        private final AtomicBoolean WriteEnable;

        private final Runnable TimeoutRunnable;
        private Thread TimeoutThread;
        private SerialPort Serial;
        private long TimeInstance;
        private final SerialHandler Parent;

        public WriteTimeout(SerialHandler parent)
        {
            Parent = parent;
            WriteEnable = new AtomicBoolean(false);
            TimeoutThread = null;
            // Polls every 200 ms. Once the window opened by writeStart has stayed open beyond 4000
            // ms, it closes the raw port, runs the handler's closePort to notify listeners and
            // stops; a write started at t is caught on the first poll after t+4000.
            TimeoutRunnable = () ->
            {
                try {
                    while (true) {
                        if (WriteEnable.get()) {
                            if (System.currentTimeMillis() - TimeInstance > 4000) {
                                Serial.closePort();
                                Parent.closePort();
                                break;
                            }
                        }
                        Thread.sleep(200);
                    }
                }
                catch (InterruptedException ignored) {}
            };
        }
        /**
         * Starts a fresh watchdog thread for each opened port; closePort ends it through stop.
         */
        public void init(SerialPort NewSerial)
        {
            Serial = NewSerial;
            WriteEnable.set(false);
            TimeoutThread = new Thread(TimeoutRunnable);
            TimeoutThread.setDaemon(true);
            TimeoutThread.start();
        }
        public void stop()
        {
            if(TimeoutThread!=null)
            {
                TimeoutThread.interrupt();
                TimeoutThread = null;
            }
        }

        public void writeStart()
        {
            // The timestamp is set before the flag so the watchdog never compares against an
            // earlier write's time.
            TimeInstance = System.currentTimeMillis();
            WriteEnable.set(true);
        }
        public void writeStop() {
            WriteEnable.set(false);
        }
    }

    //Конструктор
    public SerialHandler()
    {
        DisconnectListeners = new CopyOnWriteArrayList<>();
        ConnectListeners = new CopyOnWriteArrayList<>();
        Serial_Port = null;
        PortConnected = false;
        Write_Timeout = new WriteTimeout(this);
        ClosePortSync = new Object();
        SendRequestSync = new Object();
    }

    /*
        Открытие последовательного порта и установка параметров
     */
    public boolean open(SerialPort port, String Baudrate, String Parity, String Stop)
    {
        try {
            // Assigned before openPort because setParams reads the field.
            Serial_Port = port;

            //Если порт открыт, попытка установить параметры обмена
            if(Serial_Port.openPort() && setParams(Baudrate, Parity, Stop)) {

                Write_Timeout.init(Serial_Port);
                Serial_Port.addDataListener(this);
                ConnectListeners.forEach((Listener) -> Platform.runLater(Listener::SerialConnect));//вызов обработчика подключения
                PortConnected = true;
                return true;
            }
            // Порт, для которого не удалось установить параметры, закрывается
            Serial_Port.closePort();
        }
        catch (Exception e)
        {
            // Any exception, such as a null port, reports failure.
            return false;
        }

        return false;
    }

    /*
    Установка параметров обмена. Передавать опции следует в виде указанных констант
     */
    public boolean setParams(String Baudrate, String Parity, String Stop) {
        try {
            // Parsing comes before the digit check, so a null or non-numeric value throws and
            // gives false, while "+9600", which parseUnsignedInt accepts, is rejected by the
            // regex.
            int baudrate = Integer.parseUnsignedInt(Baudrate);

            if (!Baudrate.matches("\\d+")) return false;

            int parity;

            // A null Parity or Stop throws in the switch and ends in the catch as false.
            switch (Parity) {
                case PARITY_OPTION_NONE -> parity = SerialPort.NO_PARITY;
                case PARITY_OPTION_EVEN -> parity = SerialPort.EVEN_PARITY;
                case PARITY_OPTION_ODD -> parity = SerialPort.ODD_PARITY;
                default -> {
                    return false;
                }
            }

            int stop;

            switch (Stop) {
                case STOP_BITS_OPTION_1 -> stop = SerialPort.ONE_STOP_BIT;
                case STOP_BITS_OPTION_2 -> stop = SerialPort.TWO_STOP_BITS;
                default -> {
                    return false;
                }
            }

            // Data bits are fixed at 8, and the result is jSerialComm's own success flag; with no
            // port assigned yet, the call throws and gives false.
            return Serial_Port.setComPortParameters(baudrate, 8, stop, parity);
        }
        catch (Exception e)
        {
            return  false;
        }
    }

    //Проверка открыт ли порт
    public boolean isPortConnected()
    {
        return PortConnected;
    }

    public String getPortSystemName()
    {
        // Needs a prior open, since Serial_Port is null until then.
        return Serial_Port.getSystemPortName();
    }


    //Закрытие порта
    public void closePort ()
    {
        synchronized (ClosePortSync) {
            Write_Timeout.stop();

            // Checked inside the lock, so only the first of several concurrent callers closes the
            // port and notifies listeners.
            if (PortConnected)
            {
                PortConnected = false;

                try {
                    // Exceptions are ignored so a port that has already vanished still reaches the
                    // listener notification.
                    Serial_Port.removeDataListener();
                }
                catch (Exception ignored) {}


                try {
                    Serial_Port.closePort();
                }
                catch (Exception ignored){}

                // Posted with runLater, so listeners run on the JavaFX thread, where worker
                // threads get interrupted.
                DisconnectListeners.forEach((DcListener) -> Platform.runLater(DcListener::SerialDisconnect));//вызов обработчика отключения
            }

        }
    }


    //Очистка приемного буфера
    private void flushRxBuf()
    {
        int bytes_available;
        // Reads in chunks of up to 1024 bytes until none are left, so 1500 stale bytes are read as
        // 1024 and then 476. The loop also stops on a port error (-1) or once the port is marked
        // closed.
        while(PortConnected) {

            if((bytes_available = Serial_Port.bytesAvailable()) == -1) break;

            if(bytes_available>0)
            {
                Serial_Port.readBytes(RxPurge, (bytes_available>RxPurge.length
                        ? RxPurge.length
                        : bytes_available));
            }
            else
            {
                return; //Выходим когда приемный буфер ничего больше не содержит
            }
        }
    }


    /*
    Функция отправки этапа запроса пакета обмена
     */
    public RequestStatus sendRequest(byte[] data, int pos, int length) throws InterruptedException
    {
        // Holds the lock through the whole reply wait, so a second caller blocks until the first
        // exchange finishes.
        synchronized (SendRequestSync) {
            RequestStatus status = new RequestStatus(true);
            if (PortConnected && pos+length <= data.length) {

                // Drops leftover bytes so the buffer holds only the reply to this request.
                flushRxBuf();

                // The watchdog window covers both the write and the reply wait, which ends after
                // about 1 s without a reply, or 300 ms after the reply's last byte.
                Write_Timeout.writeStart();

                // jSerialComm's writeBytes takes the count before the offset; only a complete
                // write leads to waiting for a reply.
                if (Serial_Port.writeBytes(data, length, pos) == length) {
                    getResponseSync(status);
                }

                Write_Timeout.writeStop();
            }
            return status;
        }
    }

    /*
Функция ожидания ответа после отправки запроса
     */
    private void getResponseSync(RequestStatus status) throws InterruptedException {
        int rx_data_counter = 0;
        long startDataTime = System.currentTimeMillis();
        long lastDataTime = startDataTime;

        status.Error = false;

        do {
            // Polls every 10 ms; an interrupt from a disconnect listener surfaces at this sleep as
            // InterruptedException.
            TimeUnit.MILLISECONDS.sleep(10);
            int bytes_available;

            if ((bytes_available = Serial_Port.bytesAvailable()) > 0) {
                lastDataTime = System.currentTimeMillis();

                // On overflow the buffer is flushed and Error is set, but polling goes on. With
                // 1000 bytes held and 50 more arriving, 1050 is not below 1024, so those bytes are
                // discarded and the reply later returns flagged as an error.
                if ((rx_data_counter + bytes_available) < RxData.length) {

                    Serial_Port.readBytes(RxData, bytes_available, rx_data_counter);
                    rx_data_counter += bytes_available;
                }
                else
                {
                    flushRxBuf();
                    status.Error = true;
                }
            }
            else if (bytes_available == -1) //проверка на случай разрыва связи
            {
                // A port error closes the connection and leaves the loop, ending in the error
                // below.
                closePort();
                break;
            }
            else if (rx_data_counter != 0) //Ожидание продолжения приема пакета
            {
                // Silence ends the reply only after some bytes have arrived, and Error keeps
                // whatever an overflow set.
                if (System.currentTimeMillis() - lastDataTime >= COM_RX_PACKET_TIMEOUT_MS)
                {
                    //Если время ожидания приема истекло, выходим из цикла
                    status.RxData = Arrays.copyOfRange(RxData, 0, rx_data_counter);
                    return;
                }
            }

            // A reply that has begun is received to its end, even past the message timeout.
        } while (rx_data_counter != 0 || (System.currentTimeMillis() - startDataTime) <= COM_RX_MESSAGE_TIMEOUT_MS);

        // Reached when no reply begins within the message timeout, or after port loss.
        status.Error = true; //Ошибка (таймаут ожидания ответа первого пакета)
    }

    //Для интерфейса обработчика событий порта
    @Override
    public int getListeningEvents() {
        // Only disconnects are requested, so every event serialEvent receives closes the port.
        return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
    }

    @Override
    public void serialEvent(SerialPortEvent serialPortEvent)
    {
        closePort();
    }
}
