package PelmeVo;

import App.DevDesc;
import App.LoadFirmwareThread;
import App.MainApp;
import App.RandomCommandThread;
import App.SerialHandler;
import App.SerializationThread;

import Utils.UtilsFormat;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.Duration;

public class MainApp_Controller implements Initializable, SerialHandler.DisconnectListener, LoadFirmwareThread.LoadFirmwareListener, SerializationThread.SerializationListener, RandomCommandThread.RandomCommandListener {

    @FXML
    private TextArea LogData_Ta;
    @FXML
    private ComboBox<SerialPort> ComList_Cb;
    @FXML
    private Button Search_Btn;
    @FXML
    private Button Connect_Btn;
    @FXML
    private TextField DeviceID_Tf;
    @FXML
    private CheckBox UNIID_Chkb;
    @FXML
    private ImageView UniIdWarningImageView;

    private static final String CONNECT_STRING = "Подключиться";
    private static final String DISCONNECT_STRING = "Отключиться";

    @FXML
    private Button SelectFile_Btn;
    @FXML
    private Label SelectedFile_Label;
    @FXML
    private Button FmwLoad_Btn;
    @FXML
    private ProgressBar FmwLoad_PRB;
    @FXML
    private Label FmwLoad_Label;
    private ArrayList<byte[]> FmwPacketsList;
    private File FmwInitialDir;

    @FXML
    private HBox ComParamsBox;
    @FXML
    private VBox ItfLockBox;
    @FXML
    private CheckBox ApplModeM1_ChkB;
    @FXML
    private CheckBox ApplModeM2_ChkB;
    @FXML
    private CheckBox ItfLock_ChkB;
    @FXML
    private Label ApplModeLabel;
    @FXML
    private TextField ApplBaudrate_Tf;
    @FXML
    private ComboBox<String> ApplParity_Cb;
    @FXML
    private ComboBox<String> ApplStop_Cb;
    @FXML
    private VBox ApplModbusBox;
    @FXML
    private TextField ApplModbusAddr_Tf;

    @FXML
    private VBox SerializationContainer;
    @FXML
    private TextField MGDT_DateTf;
    @FXML
    private TextField MGDT_MonthTf;
    @FXML
    private TextField MGDT_YearTf;
    @FXML
    private TextField SN_ValueTf;
    @FXML
    private CheckBox SN_AutoChkb;


    private final Object TextFieldLock = new Object();
    private final Object ApplModeChangeLock = new Object();

    /**
     * The lock keeps the three checkbox listeners from interleaving their updates. Bootloader mode
     * locks everything and restores default parameters. Interface lock disables only the port
     * settings. Otherwise the Modbus address is editable only in MODBUS_RTU mode.
     */
    private void changeSelectedApplMode() {
        synchronized (ApplModeChangeLock) {
            // обновляем статус режима приложения
            FxLinks.updateApplMode();

            // анализируем выбор
            if (FxLinks.ApplModeOptions.BOOTLOADER.equals(FxLinks.ApplMode)) {
                this.ComParamsBox.setDisable(true);
                this.ApplModbusBox.setDisable(true);
                this.ItfLockBox.setDisable(true);
                FxLinks.setDefaultComParams(this.ApplBaudrate_Tf, this.ApplParity_Cb, this.ApplStop_Cb, this.ApplModbusAddr_Tf);
            }
            else if (this.ItfLock_ChkB.isSelected()) {
                this.ComParamsBox.setDisable(true);
                this.ApplModbusBox.setDisable(true);
                this.ItfLockBox.setDisable(false);
                FxLinks.setDefaultComParams(this.ApplBaudrate_Tf, this.ApplParity_Cb, this.ApplStop_Cb, this.ApplModbusAddr_Tf);
            }
            else {
                this.ComParamsBox.setDisable(false);
                this.ItfLockBox.setDisable(false);
                this.ApplModbusBox.setDisable(!FxLinks.ApplModeOptions.MODBUS_RTU.equals(FxLinks.ApplMode));
            }

            // обновляем главную форму
            this.ApplModeLabel.setText(FxLinks.ApplMode.NAME);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // связываем контроллер с классом FxLinks
        FxLinks.MainAppController = this;

        // создаем слушателя отключений устройства
        FxLinks.Serial_Handler.addDisconnectListener(this);

        // устанавливаем начальное значение кнопки подключения
        this.Connect_Btn.setText(CONNECT_STRING);

        // настраиваем комбо бокс для выбора COM порта
        // формируем строку в своем формате для каждого COM-порта в списке
        Callback<ListView<SerialPort>, ListCell<SerialPort>> factory = new Callback<ListView<SerialPort>, ListCell<SerialPort>>() {
            @Override
            public ListCell<SerialPort> call(ListView<SerialPort> list) {
                return new ListCell<SerialPort>() {
                    @Override
                    protected void updateItem(SerialPort item, boolean empty) {
                        super.updateItem(item, empty);
                        // item is null for empty cells, so it is dereferenced only when the cell
                        // is not empty.
                        setText(empty ? "" : item.getSystemPortName() + ": " + item.getPortDescription());
                    }
                };
            }
        };

        this.ComList_Cb.setCellFactory(factory);
        // The button cell comes from the same factory, so the selected port is shown in the same
        // "name: description" format. The factory ignores its list argument.
        this.ComList_Cb.setButtonCell(factory.call(null));

        // настраиваем комбо-бовсы для выбора параметров
        this.ApplBaudrate_Tf.textProperty().addListener((observable, oldValue, newValue) -> {
            // ограничиваем ввод максимум 6 цифр
            if (newValue.length() > 6) {
                // форматируем первые 6 символов
                newValue = newValue.substring(0, 6);
                // записываем исправленное значение
                this.ApplBaudrate_Tf.setText(newValue);
            }

            // сохраняем значение, только если оно состоит из цифр
            FxLinks.ApplModeBaudrate = newValue.matches("\\d+") ? newValue : null;
        });

        this.ApplParity_Cb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            FxLinks.ApplModeParity = newValue;
        });

        this.ApplStop_Cb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            FxLinks.ApplModeStopBits = newValue;
        });

        this.ApplModbusAddr_Tf.textProperty().addListener((observable, oldValue, newValue) -> {
            int tmp_value;
            // ограничиваем ввод максимум 3 цифры
            if (newValue.length() > 3) {
                // форматируем первые 3 символа
                newValue = newValue.substring(0, 3);
                // записываем исправленное значение
                this.ApplModbusAddr_Tf.setText(newValue);
            }

            // парсим значение
            FxLinks.ApplModeModbusAddr = (newValue.matches("\\d+") && (tmp_value = Integer.parseUnsignedInt(newValue, 10)) >= 0 && tmp_value <= 255) ? (byte) tmp_value : null;
        });

        this.ApplModeM1_ChkB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            FxLinks.ApplSwitchM1.set(newValue);
            changeSelectedApplMode();
        });
        this.ApplModeM2_ChkB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            FxLinks.ApplSwitchM2.set(newValue);
            changeSelectedApplMode();
        });
        this.ItfLock_ChkB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            changeSelectedApplMode();
        });

        // задаем начальное состояние параметров для режима приложения
        this.ApplParity_Cb.getItems().addAll(SerialHandler.PARITY_OPTIONS);
        this.ApplStop_Cb.getItems().addAll(SerialHandler.STOP_BITS_OPTIONS);
        this.ApplBaudrate_Tf.setText("115200");
        this.ApplParity_Cb.getSelectionModel().select("EVEN");
        this.ApplStop_Cb.getSelectionModel().select("1");
        this.ApplModbusAddr_Tf.setText("240");

        // глобально установим состояние переключателей
        FxLinks.ApplSwitchM1.set(this.ApplModeM1_ChkB.isSelected());
        FxLinks.ApplSwitchM2.set(this.ApplModeM2_ChkB.isSelected());

        // после определения всех настроек обновим и выведем статус
        FxLinks.updateApplMode();
        this.ApplModeLabel.setText(FxLinks.ApplMode.NAME);

        // связываем ввод ID и значения UNIID
        this.DeviceID_Tf.textProperty().addListener((observable, oldValue, newValue) -> {
            final int newValue_length = newValue.length();

            // DeviceID_Str and DeviceID_Bin change only on exactly 8 hex digits. Shorter or
            // invalid input keeps the previous ID.
            if (newValue_length == 8 && newValue.matches("[a-fA-F0-9]{8}")) {
                    // парсим строку
                    final int device_id = Integer.parseUnsignedInt(newValue, 16);

                    // обновляем значение в глобальной переменной
                FxLinks.DeviceID_Str = newValue;
                // Splits the unsigned value big-endian. For example, "1A2B3C4D" becomes {0x1A,
                // 0x2B, 0x3C, 0x4D}.
                FxLinks.DeviceID_Bin = new byte[] {(byte) (device_id >> 24), (byte) (device_id >> 16), (byte) (device_id >> 8), (byte) device_id};
            } else if (newValue_length > 8) {
                // Truncating re-enters this listener with the 8-character text, which is then
                // validated and stored.
                this.DeviceID_Tf.setText(newValue.substring(0, 8));
            }
        });

        // FFFFFFFF is written before the field is disabled, so the ID is always universal while
        // the box is checked.
        this.UNIID_Chkb.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                this.DeviceID_Tf.setText(DevDesc.ID.UNI_ID);
            }

            this.UniIdWarningImageView.setVisible(newValue);
            this.DeviceID_Tf.setDisable(newValue);
        });

        // Set after the ID listener is attached, so a change here also fills DeviceID_Str and
        // DeviceID_Bin.
        this.DeviceID_Tf.setText("00000000");

        this.UniIdWarningImageView.setImage(new Image(Objects.requireNonNull(getClass().getResource("/img/warning.png")).toString()));
        Tooltip warning_tooltip = new Tooltip("ВНИМАНИЕ! Выбран режим обновления\nпрошивки с универсальным идентификатором.\nУбедитесь что к линии подключено не более\nодного устройства.\n");
        warning_tooltip.setStyle("-fx-font-size:14px;");
        warning_tooltip.setShowDelay(Duration.millis(200.0));
        warning_tooltip.setHideDelay(Duration.millis(500.0));
        Tooltip.install(this.UniIdWarningImageView, warning_tooltip);

        // строкавыбора файла обновления ПО
        FmwPacketsList = null;
        FmwInitialDir = null;
        FmwLoad_PRB.setVisible(false);
        FmwLoad_Label.setVisible(false);

        // дополнительный функционал для сервисной версии ПО
        this.SerializationContainer.setVisible(FxLinks.DebugMode);

        // устанавливаем начальное состояние для SN
        this.SN_ValueTf.textProperty().addListener((observable, oldValue, newValue) -> {
            // ограничиваем ввод максимум 8 цифр
            if (newValue.length() > 8) {
                // форматируем первые 8 символов
                this.SN_ValueTf.setText(newValue.substring(0, 8));
            }
        });
        // The date fields start at the current day, month and year.
        this.MGDT_NowBtn_handler();
        this.SN_ValueTf.setText("00000000");
    }

    public void LogData_addRecord(String text) {
        // добавляем в лог запись с отметкой времени
        synchronized (this.TextFieldLock) {
            // Each record is prefixed with day.month.year hours:minutes:seconds and an arrow, and
            // ends with CRLF.
            this.LogData_Ta.appendText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss ---> ")) + text + "\r\n");
        }
    }

    @FXML
    private void Search_Btn_handler() {
        // очищаем имеющийся список портов
        this.ComList_Cb.getItems().clear();

        // запрашиваем список подключенных COM-портов
        SerialPort[] PortList = SerialPort.getCommPorts();
        // runLater posts the log entry to run after the current event has been handled.
        Platform.runLater(() -> FxLinks.MainAppController.LogData_addRecord(PortList.length + " COM портов найдено"));

        // если подключенные COM-порты присутствуют, то выводим их в список
        if (PortList.length != 0) {
            this.ComList_Cb.getItems().setAll(PortList);
            this.ComList_Cb.getSelectionModel().select(0);
            this.Connect_Btn.setDisable(false);
        } else {
            this.Connect_Btn.setDisable(true);
        }
    }

    @FXML
    private void Connect_Btn_handler() {
        // в зависимости от текущего состояния кнопки подключаемся или отключаемся
        // использую кнопку "Подключиться" как флаг для дальнейшего функционала
        if (CONNECT_STRING.equals(this.Connect_Btn.getText())) {
            // захватываем выбранный в списке COM-порт
            SerialPort selectedPort = this.ComList_Cb.getSelectionModel().getSelectedItem();

            // пытаемся подключиться к нему и реагируем на результат
            if (FxLinks.Serial_Handler.open(
                    selectedPort,
                    "115200",
                    "NONE",
                    "1"
            )) {
                // если получилось подключиться, то изменяем состояние кнопок и интерфейса
                this.Search_Btn.setDisable(true);
                this.ComList_Cb.setDisable(true);
                this.FmwLoad_Btn.setDisable(false);
                this.Connect_Btn.setText(DISCONNECT_STRING);

                // выводим в лог информация об успешном подключении
                LogData_addRecord(selectedPort.getSystemPortName() + " подключен");
            } else {
                LogData_addRecord(selectedPort.getSystemPortName() + " ошибка при подключении");
            }
        } else {
            // закрываем текущее подключение
            FxLinks.Serial_Handler.closePort();
        }
    }


    /**
     * This touches JavaFX controls directly, so it must run on the JavaFX application thread.
     */
    @Override
    public void SerialDisconnect() {
        // возвращаем интерфейс в состояние до подключения
        this.Search_Btn.setDisable(false);
        this.ComList_Cb.setDisable(false);
        this.FmwLoad_Btn.setDisable(true);

        // выводим в лог информацию об отключении
        LogData_addRecord(FxLinks.Serial_Handler.getPortSystemName() + " отключен");
        this.Connect_Btn.setText(CONNECT_STRING);
    }

    @FXML
    private void SelectFile_Btn_handler() {
        // создаем объект FileChooser для выбора файла
        FileChooser chooser = new FileChooser();

        // задаем заголовок окна выбора файла
        chooser.setTitle("Выберете файл прошивки");

        // Задаем начальную директорию, если она есть
        if (FmwInitialDir != null && FmwInitialDir.isDirectory()) {
            chooser.setInitialDirectory(FmwInitialDir);
        }

        // выводим окно выбора файла
        File file = chooser.showOpenDialog(MainApp.getStage());

        // если файл выбран, то объект файла будет не нулевой
        if (file != null) {
            // создаем переменную результата открывания файла, значение по умолчанию false
            boolean result = false;

            // сохраняем директорию выбранного файла
            this.FmwInitialDir = file.getParentFile();

            // проверяем размер файла
            final long file_length = file.length();
            // Only files under 1 MiB (1048576 bytes) and over 32 bytes are read; any other size
            // leaves result false and logs a selection error.
            if ((file_length < DevDesc.FMW.FILE_LIMIT_MAX) && (file_length > DevDesc.FMW.FILE_LIMIT_MIN)) {
                try {
                    // открываем файл (если он проходит по размеру) и читаем данные
                    List<String> fileData = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

                    // готовим список байтовых массивов с пакетами для записи во flash
                    ArrayList<byte[]> FmwPackets = new ArrayList<>();

                    // готовим инструмент для подсчета хеша
                    final MessageDigest checksum = MessageDigest.getInstance(DevDesc.FMW.CHECKSUM_INSTANCE);

                    // добавляем в список пакетов буфер для сброса состояния во flash перед записью
                    FmwPackets.add(DevDesc.FMW.COMMAND_INIT);

                    // проходим циклом по массиву данных из файла и выполняем подсчет хеша
                    // и формируем из данных список байтовых массивов для записи в устройство
                    // цикл выполняем до последнего элемента в массиве, поэтому -1
                    for (int I = 0; I < fileData.size() - 1; I++) {
                        // декодируем очередную строку в байтовый массив
                        byte[] packet = Base64.getDecoder().decode(fileData.get(I));

                        // добавляем его в контрольную сумму
                        checksum.update(packet);

                        //  добавляем в список новый пакет прошивки для записи во flash
                        FmwPackets.add(packet);
                    }

                    // получаем из последнего поля записанную контрольную сумму
                    byte[] file_checksum = Base64.getDecoder().decode(fileData.get(fileData.size() - 1));

                    // вычисляем хеш
                    final byte[] calc_checksum = checksum.digest();

                    // проверяем эквивалентность двух контрольных сумм
                    if (Arrays.compare(file_checksum, calc_checksum) == 0) {
                        // если все OK, то сохраняем пакеты для записи во flash в память
                        this.FmwPacketsList = FmwPackets;

                        // задаем хинт с путем к выбранному файлу
                        Tooltip tooltip = new Tooltip(file.toPath().toString());
                        tooltip.setShowDelay(Duration.millis(100.0));
                        tooltip.setHideDelay(Duration.millis(250.00));

                        // задаем имя файла на форме
                        this.SelectedFile_Label.setText(file.getName());

                        // задаем хинт с полным путем к выбранному файлу
                        this.SelectedFile_Label.setTooltip(tooltip);

                        // переведем флаг выбора файла в true
                        result = true;
                    }
                } catch (Exception ignored) {
                }
            }

            this.LogData_addRecord(result ? ("Выбран файл: " + file.getName()) : "Ошибка при выборе файла");
        }
    }

    @FXML
    private void FmwLoad_Btn_handler() {
        // подготовка ProgressBar: цвет по умолчанию, сброс значения
        this.FmwLoad_PRB.setStyle("");
        this.FmwLoad_PRB.setProgress(0.0);
        this.FmwLoad_Label.setText("");
        this.FmwLoad_PRB.setVisible(true);
        this.FmwLoad_Label.setVisible(true);

        // если файл прошивки отсутствует, то завершаем операцию с ошибкой
        if ((this.FmwPacketsList == null) || this.FmwPacketsList.isEmpty()) {
            this.LoadFirmware_Complete(false);
        } else {
            // иначе запускаем загрузку файла
            // блокируем кнопку "Записать"
            this.FmwLoad_Btn.setDisable(true);
            this.SelectFile_Btn.setDisable(true);

            // запускаем поток загрузки ПО
            LoadFirmwareThread fmw_thread = new LoadFirmwareThread(this.FmwLoad_PRB, this.FmwLoad_Label, this.FmwPacketsList, this);
            // Daemon, so an unfinished load does not keep the JVM alive after the window closes.
            fmw_thread.setDaemon(true);
            fmw_thread.start();
        }
    }

    @Override
    public void LoadFirmware_Complete(boolean Result) {
        // устанавливаем значение ProgressBar в 100%
        this.FmwLoad_PRB.setProgress(1.0);

        // в зависимости от результата работы выводим информацию используя разные стили
        if (Result) {
            this.FmwLoad_PRB.setStyle(STYLES.PB_Success);
            this.FmwLoad_Label.setText("УСПЕХ");

            this.LogData_addRecord("Загрузка прошивки прошла успешно");
        } else {
            this.FmwLoad_PRB.setStyle(STYLES.PB_Error);
            this.FmwLoad_Label.setText("ОШИБКА");

            this.LogData_addRecord("Загрузка прошивки прошла с ошибкой");
        }

        // на всякий случай проверим статус подключения
        if (FxLinks.Serial_Handler.isPortConnected()) {
            // Writing is re-enabled only while the port is still open, because the link may have
            // dropped during the load.
            this.FmwLoad_Btn.setDisable(false);
        }
        this.SelectFile_Btn.setDisable(false);
    }

    @FXML
    private void MGDT_NowBtn_handler() {
        final LocalDateTime localDateTime = LocalDateTime.now();

        this.MGDT_DateTf.setText(String.format("%02d", localDateTime.getDayOfMonth()));
        this.MGDT_MonthTf.setText(String.format("%02d", localDateTime.getMonth().getValue()));
        this.MGDT_YearTf.setText(String.format("%04d", localDateTime.getYear()));
    }

    @FXML
    private void SN_UpBtn_handler() {
        try {
            // Hex increment with 32-bit wraparound: "0000000F" becomes "00000010", and "FFFFFFFF"
            // becomes "00000000". Non-hex text throws, and the value is left unchanged.
            this.SN_ValueTf.setText(String.format("%08X", Integer.parseUnsignedInt(this.SN_ValueTf.getText(), 16) + 1));
        } catch (Exception ignore) {}
    }

    @FXML
    private void SN_DwnBtn_handler() {
        try {
            // Wraps the other way: "00000000" minus 1 is -1, which %08X prints as "FFFFFFFF".
            this.SN_ValueTf.setText(String.format("%08X", Integer.parseUnsignedInt(this.SN_ValueTf.getText(), 16) - 1));
        } catch (Exception ignore) {}
    }

    @FXML
    private void SerializationSend_handler() {
        try {
            // парсим данные из интерфейса
            final int SN_value = Integer.parseUnsignedInt(this.SN_ValueTf.getText(), 16);
            final int MGDT_date = Integer.parseUnsignedInt(this.MGDT_DateTf.getText(), 10);
            final int MGDT_month = Integer.parseUnsignedInt(this.MGDT_MonthTf.getText(), 10);
            final int MGDT_year = Integer.parseUnsignedInt(this.MGDT_YearTf.getText(), 10);

            // Builds day.month.year from 2+1+2+1+4 digits, so 10 characters for a four-digit year.
            // Only digits and dots are used, so length() equals the UTF-8 byte count used below.
            final String MGDT = String.format("%02d", MGDT_date) + "." + String.format("%02d", MGDT_month) + "." + String.format("%04d", MGDT_year);

            // компануем полезную нагрузку
            ByteBuffer buf = ByteBuffer.allocate(FxLinks.DeviceID_Bin.length + 4 + 4 + MGDT.length()).order(ByteOrder.BIG_ENDIAN)
                    .put(FxLinks.DeviceID_Bin)
                    .putInt(DevDesc.FMW.COMMAND_SERIALIZATION)
                    .putInt(SN_value)
                    .put(MGDT.getBytes(StandardCharsets.UTF_8));
            // The buffer is filled exactly to capacity, so position() equals the payload length
            // and rewind lets the whole payload be copied out.
            byte[] msg = new byte[buf.position()];
            buf.rewind().get(msg);

            SerializationThread serialization_thread = new SerializationThread(msg, this);
            serialization_thread.start();

        } catch(Exception ignored) {
            // Any unparsable field ends here and is reported as a failure without starting the
            // send thread.
            this.Serialization_Complete(false);
        }
    }

    @Override
    public void Serialization_Complete(boolean StatusSuccess) {
        if (StatusSuccess) {
            LogData_addRecord("Сериализация прошла успешно");
            // The serial number is advanced only after a confirmed success, so a failed send can
            // be retried with the same number.
            if (this.SN_AutoChkb.isSelected()) this.SN_UpBtn_handler();
        } else {
            LogData_addRecord("Ошибка при сериализации");
        }
    }

    @FXML
    private void DebugLogBtn_handler() {
        try {
            // записываем весь текст журнала в файл, заданный в командной строке
            Files.writeString(FxLinks.DebugLogFile.toPath(), this.LogData_Ta.getText(), StandardCharsets.UTF_8);
            this.LogData_addRecord("Журнал сохранен в файл " + FxLinks.DebugLogFile.getPath());
        } catch (Exception ignored) {
            // файл не задан или запись не удалась
            this.LogData_addRecord("Ошибка при сохранении журнала");
        }
    }

    @FXML
    private void BootInfoBtn_handler() {
        // готовим данные для отправки в загрузчик
        final String command = "info";

        // выводим информацию о запросе
        this.LogData_addRecord("TX: \"" + command + "\"");

        // запускаем поток с отправкой команды
        RandomCommandThread rcThread = new RandomCommandThread(FxLinks.convertToMessageWithDevId(command), false, this);
        rcThread.start();
    }

    @FXML
    private void ApplInfoBtn_handler() {
        // готовим данные для отправки в приложение
        final String command = "info -id " + FxLinks.DeviceID_Str;

        // выводим информацию о запросе
        this.LogData_addRecord("TX: \"" + command + "\"");

        // запускаем поток с отправкой команды
        RandomCommandThread rcThread = new RandomCommandThread(command.getBytes(StandardCharsets.UTF_8), false, this);
        rcThread.start();
    }

    @Override
    public void RandomCommand_Complete(boolean Error, boolean ResponseBin, byte[] RxData) {
        if (Error) {
            this.LogData_addRecord("RX: Command Error");
        } else {
            if (ResponseBin) {
                // если данные пришли в бинарном виде, то переводим их в HEX и отображаем
                this.LogData_addRecord("RX:\r\n" + UtilsFormat.ByteArray_toHexString(RxData));
            } else {
                // если данные пришли в текстовом виде, то помещаем их на экран
                this.LogData_addRecord("RX:\r\n" + new String(RxData));
            }
        }
    }


    /**
     * Interface fields are implicitly public static final constants.
     */
    private interface STYLES {
        int BlinkDelayMS = 500;

        String Btn_Success = "-fx-background-color: #49F470;";
        String Btn_Error = "-fx-background-color: #F55050;";

        String PB_Success = "-fx-accent: #49F470;";
        String PB_Error = "-fx-accent: #F55050;";
    }

}
