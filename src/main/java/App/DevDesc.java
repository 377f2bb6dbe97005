/*
 * Holds fixed protocol values: a device identifier, firmware-transfer constants and default serial
 * settings for each device mode. The serial settings are strings so they can go straight to
 * SerialHandler.setParams.
 */
package App;

import java.nio.charset.StandardCharsets;

//------------------ Константы SILINES-------------------------
public interface DevDesc {
    public interface ID//Идентификаторы
    {
        String UNI_ID = "FFFFFFFF";

    }

    public interface FMW {
        String  CHECKSUM_INSTANCE = "SHA-256";
        /**
         * A SHA-256 digest is 32 bytes, so this length must change together with
         * CHECKSUM_INSTANCE.
         */
        int CHECKSUM_LENGTH_BYTES = 32;
        long FILE_LIMIT_MAX = 0x100000;
        long FILE_LIMIT_MIN = 0x20;
        byte[] COMMAND_INIT = "init".getBytes(StandardCharsets.UTF_8);
        int COMMAND_SERIALIZATION = 0x736E7772;
        int RESPONSE_SUCCESS = 0x635F6F6B;//"c_ok"
        int RESPONSE_ERROR = 0x635F6572;//"c_er"
    }

    public interface ITF_STD {
        /**
         * LoadFirmwareThread switches the port to these three values after asking the device to
         * enter its bootloader.
         */
        String BOOT_MODE_STD_BAUDRATE = "115200";
        String BOOT_MODE_STD_STOP = "1";
        String BOOT_MODE_STD_PARITY = "NONE";

        String STR_MODE_STD_BAUDRATE = "115200";
        String STR_MODE_STD_PARITY = "NONE";
        String STR_MODE_STD_STOP = "1";

        String BIN_MODE_STD_BAUDRATE = "19200";
        String BIN_MODE_STD_PARITY = "EVEN";
        String BIN_MODE_STD_STOP = "1";

        String MODBUS_MODE_STD_BAUDRATE = "19200";
        String MODBUS_MODE_STD_PARITY = "EVEN";
        String MODBUS_MODE_STD_STOP = "1";
        String MODBUS_MODE_STD_ADDR = "240";
    }
}
