package Utils;

import java.util.Collection;
import java.util.List;

/**
 * Each array becomes one line of two-digit hex bytes, each followed by a space, with "\n" between
 * lines and none after the last. For example, {0x0A, (byte)0xFF} and {0x01} give "0A FF \n01 ". An
 * empty collection gives an empty string.
 */
public class UtilsFormat {
    // Преобразует массивы байтов в строку с шестнадцатеричным представлением ByteArrays
    public static String ByteArray_toHexString(Collection<byte[]> ByteArrays) {
        // Создаем строку для накоплении сообщения
        StringBuilder message = new StringBuilder();
        // Получаем список массивов байтов из коллекции
        List<byte[]> bytes = ByteArrays.stream().toList();
        // Получаем количество массивов байтов в коллекции
        int bytes_len = bytes.size();
        // Если ByteArrays - массив не пуст
        if (bytes_len != 0) {
            // Цикл записи массивов байтов
            for (int I = 0; I < (bytes_len - 1); I++) {
                // Получаем очередной байтовый массив
                byte[] byteArray = bytes.get(I);
                // Цикл записи байтов в строку с интервалом
                for (byte b : byteArray) {
                    // %02X prints a negative byte as its unsigned value, so -1 becomes FF.
                    message.append(String.format("%02X", b)).append(" ");
                }
                // Добавляем перенос строки
                message.append("\n");
            }
            // Последний массив записываем без переноса строки
            for (byte b : bytes.get(bytes_len - 1)) {
                message.append(String.format("%02X", b)).append(" ");
            }
        }
        return message.toString();
    }

    public static String ByteArray_toHexString(byte[] ByteArray) {
        // Создаем строку для накоплении сообщения
        StringBuilder message = new StringBuilder();
        // Цикл записи байтов в строку с интервалом
        for (byte b : ByteArray) {
            message.append(String.format("%02X", b)).append(" ");
        }
        return message.toString();
    }
}
