package PelmeVo;

import App.DevDesc;
import App.SerialHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class FxLinks {

    // Отладка
    public static boolean DebugMode; // Режим отладки
    public static File DebugLogFile; // Файл журнала режима отладки

    // Информация об устройстве
    public static String DeviceID_Str; // Строка с именем устройства
    public static byte[] DeviceID_Bin; // Массив байт с ID устройства

    // Элементы
    public static MainApp_Controller MainAppController;
    public static SerialHandler Serial_Handler;

    // Режим работы прошивки устройства
    public static ApplModeOptions ApplMode;
    public enum ApplModeOptions {
        BOOTLOADER("BOOTLOADER"),
        STRING("Строковый SILINES"),
        BIN("Бинарный SILINES"),
        MODBUS_RTU("MODBUS RTU");

        public final String NAME;

        ApplModeOptions(String Name) {
                NAME = Name;
        }
    }

    // Настройки связи применяемые для режима работы
    public static String ApplModeBaudrate;
    public static String ApplModeParity;
    public static String ApplModeStopBits;
    public static Byte ApplModeModbusAddr;

    /**
     * ApplMode must be set first, since a null mode makes this switch throw NullPointerException.
     * Bootloader and string modes get 115200 baud with no parity. Binary and MODBUS RTU get 19200
     * baud with even parity. All modes get one stop bit and address 240.
     */
    public static void setDefaultComParams(TextField Baudrate, ComboBox<String> Parity, ComboBox<String> Stop, TextField ModbusAddr) {
        switch (FxLinks.ApplMode) {
            case BOOTLOADER -> {
                Baudrate.setText(DevDesc.ITF_STD.BOOT_MODE_STD_BAUDRATE);
                Parity.getSelectionModel().select(DevDesc.ITF_STD.BOOT_MODE_STD_PARITY);
                Stop.getSelectionModel().select(DevDesc.ITF_STD.BOOT_MODE_STD_STOP);
                ModbusAddr.setText(DevDesc.ITF_STD.MODBUS_MODE_STD_ADDR);
            }

            case STRING -> {
                Baudrate.setText(DevDesc.ITF_STD.STR_MODE_STD_BAUDRATE);
                Parity.getSelectionModel().select(DevDesc.ITF_STD.STR_MODE_STD_PARITY);
                Stop.getSelectionModel().select(DevDesc.ITF_STD.STR_MODE_STD_STOP);
                ModbusAddr.setText(DevDesc.ITF_STD.MODBUS_MODE_STD_ADDR);
            }

            case BIN -> {
                Baudrate.setText(DevDesc.ITF_STD.BIN_MODE_STD_BAUDRATE);
                Parity.getSelectionModel().select(DevDesc.ITF_STD.BIN_MODE_STD_PARITY);
                Stop.getSelectionModel().select(DevDesc.ITF_STD.BIN_MODE_STD_STOP);
                ModbusAddr.setText(DevDesc.ITF_STD.MODBUS_MODE_STD_ADDR);
            }

            case MODBUS_RTU -> {
                Baudrate.setText(DevDesc.ITF_STD.MODBUS_MODE_STD_BAUDRATE);
                Parity.getSelectionModel().select(DevDesc.ITF_STD.MODBUS_MODE_STD_PARITY);
                Stop.getSelectionModel().select(DevDesc.ITF_STD.MODBUS_MODE_STD_STOP);
                ModbusAddr.setText(DevDesc.ITF_STD.MODBUS_MODE_STD_ADDR);
            }
        }
    }

    // Вставляем ID прибора в начало строкового сообщения
    public static byte[] convertToMessageWithDevId(String Message) {
        // Длина берется в байтах UTF-8, а не в символах
        byte[] mes_bytes = Message.getBytes(StandardCharsets.UTF_8);
        // The result is the ID bytes followed by the UTF-8 text, so its length is the ID length
        // plus the byte count: a 4-byte ID with "AB" gives 6 bytes. DeviceID_Bin must be set
        // before calling.
        int mes_len = mes_bytes.length;
        // Создаем массив с учетом ID устройства в начале
        byte[] message = new byte[DeviceID_Bin.length + mes_len];
        // Помещаем байты ID в начало сообщения
        System.arraycopy(DeviceID_Bin, 0, message, 0, DeviceID_Bin.length);
        // Добавляем сам текст сообщения сразу за ID
        System.arraycopy(mes_bytes, 0, message, DeviceID_Bin.length, mes_len);
        // Возвращаем готовое сообщение с ID устройства
        return message;
    }

    // Положения переключателей режима работы
    public static final AtomicBoolean ApplSwitchM1 = new AtomicBoolean(false);
    public static final AtomicBoolean ApplSwitchM2 = new AtomicBoolean(false);

    /**
     * M1 adds 1 and M2 adds 2. M1 alone gives STRING, M2 alone gives BIN, both give MODBUS_RTU and
     * neither gives BOOTLOADER.
     */
    public static void updateApplMode() {
        int mode_int = 0;
        if (ApplSwitchM1.get()) mode_int |= 1; // M1 <-> Бит 1
        if (ApplSwitchM2.get()) mode_int |= 2; // M2 <-> Бит 2
        // mode_int is always 0 to 3, so exactly one case always assigns ApplMode.
        switch (mode_int) {
            case 0 -> ApplMode = ApplModeOptions.BOOTLOADER;
            case 1 -> ApplMode = ApplModeOptions.STRING;
            case 2 -> ApplMode = ApplModeOptions.BIN;
            case 3 -> ApplMode = ApplModeOptions.MODBUS_RTU;
        }
    }
}
