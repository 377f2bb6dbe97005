/*
 * Opens fresh windows with debug mode off or on and checks, with no device attached, how the
 * controls behave. It covers the title, icon and height, the service panel that only debug mode
 * shows, the checks on the device ID field and its copy in FxLinks, and how the two mode check
 * boxes switch label and settings groups. Each test opens its own Stage, so the shared FxLinks
 * values come from the latest openWindow call.
 */
package PelmeVo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainWindowTest extends FxTestBase {

    @Test
    void windowOpensWithServicePanelOnlyInDebugMode() throws Exception {
        // No log file is given, because these tests never save the log.
        Stage plain = openWindow(false, null);
        fxRun(() -> {
            assertEquals("RS-485 загрузчик SILINES v.1.00", plain.getTitle());
            assertEquals(1, plain.getIcons().size());
            assertFalse(node(plain, "SerializationContainer").isVisible());
            // Height is checked to within 1 pixel; the debug window at 570 is 160 pixels taller
            // because of the service panel.
            assertEquals(410, plain.getHeight(), 1);
        });
        Stage debug = openWindow(true, null);
        fxRun(() -> {
            assertTrue(node(debug, "SerializationContainer").isVisible());
            assertEquals(570, debug.getHeight(), 1);
        });
    }

    @Test
    void deviceIdTakesEightHexDigitsOrUniversalId() throws Exception {
        Stage stage = openWindow(false, null);
        fxRun(() -> {
            TextField id = node(stage, "DeviceID_Tf");
            CheckBox universal = node(stage, "UNIID_Chkb");
            // Eight hex digits are accepted: the text is stored as typed, lowercase included, and
            // the bytes are stored big-endian.
            id.setText("1a2b3c4d");
            assertEquals("1a2b3c4d", FxLinks.DeviceID_Str);
            assertArrayEquals(new byte[] {0x1A, 0x2B, 0x3C, 0x4D}, FxLinks.DeviceID_Bin);
            // Too few digits, or a non-hex G, leave the stored ID at its last valid value.
            id.setText("12345");
            id.setText("1234567G");
            assertEquals("1a2b3c4d", FxLinks.DeviceID_Str);
            // Ten digits are cut to the first eight, both in the field and in FxLinks.
            id.setText("0000ABCD99");
            assertEquals("0000ABCD", id.getText());
            assertEquals("0000ABCD", FxLinks.DeviceID_Str);

            universal.setSelected(true);
            assertEquals("FFFFFFFF", FxLinks.DeviceID_Str);
            assertTrue(id.isDisabled());
            assertTrue(node(stage, "UniIdWarningImageView").isVisible());
            universal.setSelected(false);
            assertFalse(id.isDisabled());
            assertFalse(node(stage, "UniIdWarningImageView").isVisible());
        });
    }

    @Test
    void modeSwitchesSetLabelAndLockSettings() throws Exception {
        Stage stage = openWindow(false, null);
        fxRun(() -> {
            CheckBox m1 = node(stage, "ApplModeM1_ChkB"), m2 = node(stage, "ApplModeM2_ChkB"), lock = node(stage, "ItfLock_ChkB");
            Label label = node(stage, "ApplModeLabel");
            TextField baudrate = node(stage, "ApplBaudrate_Tf");
            ComboBox<String> parity = node(stage, "ApplParity_Cb");
            String[] names = {"BOOTLOADER", "Строковый SILINES", "Бинарный SILINES", "MODBUS RTU"};
            // Same bit layout as in DeviceJobsTest: mode 1 is M1 alone, mode 2 is M2 alone.
            for (int mode = 0; mode < 4; mode++) {
                m1.setSelected((mode & 1) != 0);
                m2.setSelected((mode & 2) != 0);
                assertEquals(names[mode], label.getText());
                // Interface settings and the lock are disabled only in mode 0; the MODBUS group is
                // enabled only in mode 3.
                assertEquals(mode == 0, node(stage, "ComParamsBox").isDisabled());
                assertEquals(mode == 0, node(stage, "ItfLockBox").isDisabled());
                assertEquals(mode != 3, node(stage, "ApplModbusBox").isDisabled());
            }

            // бинарный режим под блокировкой интерфейса возвращает свои стандартные настройки
            m1.setSelected(false);
            baudrate.setText("9600");
            lock.setSelected(true);
            assertEquals("19200", FxLinks.ApplModeBaudrate);
            assertEquals("EVEN", parity.getValue());
            assertTrue(node(stage, "ComParamsBox").isDisabled());
            // Switching to mode 1 while still locked replaces the settings with 115200 and NONE.
            m1.setSelected(true);
            m2.setSelected(false);
            assertEquals("115200", baudrate.getText());
            assertEquals("NONE", FxLinks.ApplModeParity);
        });
    }
}
