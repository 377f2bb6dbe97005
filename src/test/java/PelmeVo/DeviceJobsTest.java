/*
 * Drives the whole program window against a device process listening on ttyUSB7, with tests run in
 * the fixed order set by @Order and all of them sharing one Stage and one device Process.
 * @BeforeAll starts the device and then opens the window in debug mode, writing its log to
 * target/debug_log.txt. Each test presses buttons through FxTestBase and waits for lines in the
 * on-screen log. Later tests rely on what earlier ones leave behind: the connection made in test
 * 1, the file chosen in test 2, the device restarts in tests 3 and 5. Test 7 closes the window, so
 * it must stay last. The counts given to awaitLog are totals since the window opened, so each
 * expected count is the previous total plus one.
 */
package PelmeVo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Работы с прибором: заглушка stubs/device.sh запускается так же, как в README, на /dev/ttyUSB7
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceJobsTest extends FxTestBase {
    /**
     * Matched against SerialPort.getSystemPortName, and also the prefix of the program's connect
     * and disconnect log lines.
     */
    private static final String PORT = "ttyUSB7";
    private static final Path SAMPLE = Path.of("stubs/sample_firmware.txt").toAbsolutePath();
    /**
     * Passed to the device process, which writes the firmware packets it receives into this file;
     * test 3 compares the file with the decoded sample.
     */
    private static final Path DEVICE_FIRMWARE = Path.of("target/device_firmware.bin").toAbsolutePath();
    /**
     * Set as FxLinks.DebugLogFile by openWindow; test 6 reads it back after saving the log.
     */
    private static final File DEBUG_LOG = new File("target/debug_log.txt");
    /**
     * Replaced on every startDevice call, so stopDevice only destroys the latest process.
     */
    private static Process device;
    private static Stage stage;

    @BeforeAll
    static void startDeviceAndWindow() throws Exception {
        startDevice(Map.of());
        stage = openWindow(true, DEBUG_LOG);
    }

    @AfterAll
    static void stopDevice() {
        device.destroy();
    }

    // settings - переменные окружения заглушки (REPLY_DELAY_MS, FLASH_SIZE)
    static void startDevice(Map<String, String> settings) throws Exception {
        // The process output goes here, and any text in it is taken as the signal that the port is
        // ready.
        File output = new File("target/device_standin.log");
        // Deleted first so that output left by an earlier process cannot end the wait at once.
        Files.deleteIfExists(output.toPath());
        // 1A2B3C4D is the ID the device answers to; tests 3 and 5 rely on it.
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/device.sh", "1A2B3C4D", DEVICE_FIRMWARE.toString());
        builder.environment().putAll(settings);
        device = builder.redirectErrorStream(true).redirectOutput(output).start();
        // первая строка заглушки значит, что порт готов
        for (int wait = 0; wait < 300 && output.length() == 0; wait++) Thread.sleep(100);
        assertTrue(output.length() > 0, "заглушка прибора не запустилась");
    }

    static void restartDevice(Map<String, String> settings) throws Exception {
        // Counts the disconnect lines before killing the process, so the wait below needs exactly
        // one new line. After that the device is started with the new settings and connected
        // again.
        int disconnected = occurrences(log(stage), PORT + " отключен");
        device.destroy();
        awaitLog(stage, PORT + " отключен", disconnected + 1);
        startDevice(settings);
        searchAndConnect();
    }

    static void searchAndConnect() throws Exception {
        // The same counting as in restartDevice, so one new connect line is required.
        int connected = occurrences(log(stage), PORT + " подключен");
        press(stage, "Поиск");
        fxRun(() -> {
            ComboBox<SerialPort> ports = node(stage, "ComList_Cb");
            // If no port has this name the selection stays as it was, and the wait below fails
            // after its 60 second limit.
            ports.getItems().stream().filter(port -> PORT.equals(port.getSystemPortName())).findFirst()
                    .ifPresent(port -> ports.getSelectionModel().select(port));
            ((Button) node(stage, "Connect_Btn")).fire();
        });
        awaitLog(stage, PORT + " подключен", connected + 1);
    }

    static void pickFile(Path file) throws Exception {
        // Fired without waiting for the JavaFX thread, because the file dialog stays open until
        // the xdotool command below sends Return.
        Platform.runLater(() -> button(stage.getScene().getRoot(), "Выбрать файл").fire());
        // Waits up to 30 seconds for the dialog window, focuses it, opens the location field with
        // ctrl+l, types the path and confirms. The path comes in as $0 and is not pasted into the
        // command text, so spaces or quotes in it cannot break the shell line.
        Process typing = new ProcessBuilder("bash", "-c", "timeout 30 xdotool search --sync --name 'Выберете файл прошивки' windowfocus"
                + " && sleep 1 && xdotool key ctrl+l && sleep 0.5 && xdotool type --delay 10 \"$0\" && sleep 0.5 && xdotool key Return",
                file.toString()).inheritIO().start();
        // Because the steps are joined with &&, exit code 0 means every step ran, including
        // finding the dialog within the timeout.
        assertEquals(0, typing.waitFor());
    }

    @Test
    @Order(1)
    void searchConnectAndDisconnect() throws Exception {
        press(stage, "Поиск");
        fxRun(() -> {
            ComboBox<SerialPort> ports = node(stage, "ComList_Cb");
            assertTrue(ports.getItems().stream().anyMatch(port -> PORT.equals(port.getSystemPortName())));
            // After a search the first port in the list is selected by itself.
            assertEquals(0, ports.getSelectionModel().getSelectedIndex());
            assertFalse(node(stage, "Connect_Btn").isDisabled());
        });
        awaitLog(stage, " COM портов найдено", 1);

        searchAndConnect();
        fxRun(() -> {
            // While connected, the search controls are locked and firmware loading is enabled.
            assertEquals("Отключиться", ((Button) node(stage, "Connect_Btn")).getText());
            assertTrue(node(stage, "Search_Btn").isDisabled() && node(stage, "ComList_Cb").isDisabled());
            assertFalse(node(stage, "FmwLoad_Btn").isDisabled());
        });
        press(stage, "Отключиться");
        awaitLog(stage, PORT + " отключен", 1);
        fxRun(() -> assertEquals("Подключиться", ((Button) node(stage, "Connect_Btn")).getText()));

        // остановка заглушки - как выдернутый кабель
        searchAndConnect();
        device.destroy();
        // Count 2, because the first disconnect was logged by the button press above.
        awaitLog(stage, PORT + " отключен", 2);
        fxRun(() -> {
            assertFalse(node(stage, "Search_Btn").isDisabled());
            assertTrue(node(stage, "FmwLoad_Btn").isDisabled());
        });
        // A new process and a new connection, so the tests after this one start out connected.
        startDevice(Map.of());
        searchAndConnect();
    }

    @Test
    @Order(2)
    void firmwareFileWithWrongChecksumIsRefused() throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(SAMPLE));
        // The last line is replaced with the first 44 characters of the first line, so the file no
        // longer passes the program's check.
        lines.set(lines.size() - 1, lines.get(0).substring(0, 44));
        Path wrong = Files.write(Path.of("target/wrong_firmware.txt").toAbsolutePath(), lines);
        pickFile(wrong);
        awaitLog(stage, "Ошибка при выборе файла", 1);

        // The valid sample stays selected and is the file written in test 3.
        pickFile(SAMPLE);
        awaitLog(stage, "Выбран файл: sample_firmware.txt", 1);
        fxRun(() -> assertEquals("sample_firmware.txt", ((Label) node(stage, "SelectedFile_Label")).getText()));
    }

    @Test
    @Order(3)
    void firmwareIsWrittenInEachMode() throws Exception {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        List<String> lines = Files.readAllLines(SAMPLE);
        // Every line except the last is a Base64 packet. Their decoded bytes, joined in order, are
        // what the device file must hold after each write.
        for (String line : lines.subList(0, lines.size() - 1)) packets.write(Base64.getDecoder().decode(line));
        fxRun(() -> ((TextField) node(stage, "DeviceID_Tf")).setText("1A2B3C4D"));

        // Bit 0 of mode sets M1 and bit 1 sets M2. For example, mode 2 means M1 off and M2 on.
        for (int mode = 0; mode < 4; mode++) {
            final int m = mode;
            // Deleted before each write, so the comparison only sees packets from this run.
            Files.deleteIfExists(DEVICE_FIRMWARE);
            fxRun(() -> {
                ((CheckBox) node(stage, "ApplModeM1_ChkB")).setSelected((m & 1) != 0);
                ((CheckBox) node(stage, "ApplModeM2_ChkB")).setSelected((m & 2) != 0);
            });
            press(stage, "Записать");
            awaitLog(stage, "Загрузка прошивки прошла успешно", mode + 1);
            fxRun(() -> assertEquals("УСПЕХ", ((Label) node(stage, "FmwLoad_Label")).getText()));
            // FxLinks.ApplMode is added to the failure message to show which mode failed.
            assertArrayEquals(packets.toByteArray(), Files.readAllBytes(DEVICE_FIRMWARE), "режим " + FxLinks.ApplMode);
        }

        // другой прибор на линии не отвечает
        fxRun(() -> ((TextField) node(stage, "DeviceID_Tf")).setText("0BADBEEF"));
        press(stage, "Записать");
        awaitLog(stage, "Загрузка прошивки прошла с ошибкой", 1);
        fxRun(() -> {
            assertEquals("ОШИБКА", ((Label) node(stage, "FmwLoad_Label")).getText());
            ((TextField) node(stage, "DeviceID_Tf")).setText("1A2B3C4D");
        });

        // последний пакет не помещается во flash и остается без подтверждения
        restartDevice(Map.of("FLASH_SIZE", "144"));
        // The 144 byte limit stays in place for tests 4 and later, until test 5 restarts the
        // device again.
        press(stage, "Записать");
        awaitLog(stage, "Загрузка прошивки прошла с ошибкой", 2);
        fxRun(() -> assertEquals("ОШИБКА", ((Label) node(stage, "FmwLoad_Label")).getText()));
    }

    @Test
    @Order(4)
    void serialNumberAndDateAreWritten() throws Exception {
        fxRun(() -> {
            TextField serial = node(stage, "SN_ValueTf");
            // Starting at 00000000, "-" wraps to FFFFFFFF and two presses of "+" give 00000001, so
            // the value is kept within 32 bits.
            serial.setText("00000000");
            button(stage.getScene().getRoot(), "-").fire();
            assertEquals("FFFFFFFF", serial.getText());
            button(stage.getScene().getRoot(), "+").fire();
            button(stage.getScene().getRoot(), "+").fire();
            assertEquals("00000001", serial.getText());
            ((CheckBox) node(stage, "SN_AutoChkb")).setSelected(true);
        });
        press(stage, "Записать SN и дату");
        awaitLog(stage, "Сериализация прошла успешно", 1);
        // With auto increment on, a successful write raises the serial number from 00000001 to
        // 00000002.
        fxRun(() -> assertEquals("00000002", ((TextField) node(stage, "SN_ValueTf")).getText()));

        // A month that is not a number has to make serialization fail.
        fxRun(() -> ((TextField) node(stage, "MGDT_MonthTf")).setText("май"));
        press(stage, "Записать SN и дату");
        awaitLog(stage, "Ошибка при сериализации", 1);
    }

    @Test
    @Order(5)
    void bootloaderAndApplicationInfo() throws Exception {
        press(stage, "Информация загрузчика");
        // Replies are logged as "RX:" followed by a newline and the reply text.
        awaitLog(stage, "RX:\nbootloader: id 1A2B3C4D", 1);
        press(stage, "Информация приложения");
        awaitLog(stage, "TX: \"info -id 1A2B3C4D\"", 1);
        awaitLog(stage, "RX:\napplication: id 1A2B3C4D", 1);

        // медленный прибор начинает ответ через 700 мс, в пределах секунды ожидания
        restartDevice(Map.of("REPLY_DELAY_MS", "700"));
        press(stage, "Информация загрузчика");
        // Count 2, because the first bootloader reply was logged before the restart.
        awaitLog(stage, "RX:\nbootloader: id 1A2B3C4D", 2);
    }

    @Test
    @Order(6)
    void debugLogIsSaved() throws Exception {
        press(stage, "Сохранить журнал");
        awaitLog(stage, "Журнал сохранен в файл", 1);
        assertTrue(Files.readString(DEBUG_LOG.toPath()).contains(PORT + " подключен"));

        // Leaves FxLinks.DebugLogFile null for the rest of the run.
        FxLinks.DebugLogFile = null;
        press(stage, "Сохранить журнал");
        awaitLog(stage, "Ошибка при сохранении журнала", 1);
    }

    @Test
    @Order(7)
    @SuppressWarnings("unchecked")
    void closingWindowClosesPortAndEndsProgram() throws Exception {
        // The port object is read before closing, so that it can still be checked once the window
        // is gone.
        SerialPort port = fx(() -> ((ComboBox<SerialPort>) node(stage, "ComList_Cb")).getValue());
        assertTrue(port.isOpen());
        Thread fxThread = fx(Thread::currentThread);
        // Only queued and not awaited through fx, because the JavaFX thread is expected to stop
        // and could never report a result.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // Waits up to 10 seconds for the JavaFX thread to end.
        fxThread.join(10000);
        assertFalse(fxThread.isAlive());
        assertFalse(port.isOpen());
        assertFalse(FxLinks.Serial_Handler.isPortConnected());
    }
}
