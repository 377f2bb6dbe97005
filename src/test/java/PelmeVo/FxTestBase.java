/*
 * Builds the program window the way MainApp does and drives it from the test thread. fx and fxRun
 * hand work to the JavaFX thread and block until it is done, node and button find controls by id
 * or by text, and awaitLog polls the on-screen log. The toolkit is started once per JVM and kept
 * running after windows close, so every test can open new windows. openWindow replaces the shared
 * FxLinks values before each start.
 */
package PelmeVo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import App.MainApp;
import App.SerialHandler;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;

// Окно программы, собранное как в MainApp.main/start, и действия пользователя на потоке JavaFX
abstract class FxTestBase {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // JavaFX уже запущен другим тестом этой JVM
        }
        // Without this, closing the last window would stop the toolkit, and later openWindow calls
        // would have no thread to run on.
        Platform.setImplicitExit(false);
    }

    static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable error) {
                // Any Throwable is caught here, failed assertions included. get then throws it
                // wrapped in ExecutionException, so a failed check on the JavaFX thread also fails
                // the test.
                result.completeExceptionally(error);
            }
        });
        // If the task does not finish within 20 seconds, get throws TimeoutException.
        return result.get(20, TimeUnit.SECONDS);
    }

    static void fxRun(Runnable action) throws Exception {
        fx(() -> { action.run(); return null; });
    }

    // Как MainApp.main: обработчик порта, режим отладки и файл журнала, затем start
    static Stage openWindow(boolean debug, File logFile) throws Exception {
        FxLinks.Serial_Handler = new SerialHandler();
        FxLinks.DebugMode = debug;
        FxLinks.DebugLogFile = logFile;
        return fx(() -> {
            Stage stage = new Stage();
            new MainApp().start(stage);
            return stage;
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Stage stage, String id) {
        // lookup gives null when no node has the id. The cast is not checked, so a wrong type only
        // fails later at the caller.
        return (T) stage.getScene().lookup("#" + id);
    }

    static Button button(Parent parent, String text) {
        // Searches depth-first in child order and returns the first button whose text matches; it
        // returns null if there is none, and press then fails with a NullPointerException.
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof Button found && text.equals(found.getText())) return found;
            Button inside = child instanceof Parent inner ? button(inner, text) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    static void press(Stage stage, String text) throws Exception {
        fxRun(() -> button(stage.getScene().getRoot(), text).fire());
    }

    static String log(Stage stage) throws Exception {
        return fx(() -> ((TextArea) node(stage, "LogData_Ta")).getText());
    }

    // Ждет записи в журнале, которой в нем еще не было count раз
    static void awaitLog(Stage stage, String text, int count) throws Exception {
        // Checks every 100 ms until the count is reached or 60 seconds have passed, then asserts
        // once more and prints the whole log if the text is still missing.
        long end = System.currentTimeMillis() + 60000;
        while (occurrences(log(stage), text) < count && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(occurrences(log(stage), text) >= count, "в журнале нет \"" + text + "\":\n" + log(stage));
    }

    static int occurrences(String text, String part) {
        int count = 0;
        // Each search starts one character after the last match, so overlapping matches count. For
        // example, "aa" in "aaa" matches at 0 and at 1, which gives 2.
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) count++;
        return count;
    }
}
