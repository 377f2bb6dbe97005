// Заглушка (stand-in) прибора на линии RS-485: настоящего устройства здесь нет. Читает запросы
// загрузчика с конца псевдотерминала, отвечает на них как прибор и печатает строку на каждый запрос.
// Запуск: java stubs/DeviceStandIn.java ID ФАЙЛ_ПРОШИВКИ ПСЕВДОТЕРМИНАЛ (обычно через stubs/device.sh).
// Переменные окружения: REPLY_DELAY_MS - задержка перед каждым ответом (медленный прибор),
// FLASH_SIZE - объем flash в байтах; пакет, который в него не помещается, остается без ответа.

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.CRC32;

public class DeviceStandIn {
    private static final String UNI_ID = "FFFFFFFF";
    private static final int MODBUS_ADDR = 240;
    private static final byte[] C_OK = "c_ok".getBytes(StandardCharsets.US_ASCII);
    private static final long REPLY_DELAY_MS = Long.parseLong(System.getenv().getOrDefault("REPLY_DELAY_MS", "0"));
    private static final long FLASH_SIZE = Long.parseLong(System.getenv().getOrDefault("FLASH_SIZE", "1048576"));

    private final String id;
    private final byte[] idBin;
    private final Path firmware;

    DeviceStandIn(String id, Path firmware) {
        this.id = id.toUpperCase();
        this.idBin = ByteBuffer.allocate(4).putInt(Integer.parseUnsignedInt(id, 16)).array();
        this.firmware = firmware;
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn(args[0], Path.of(args[1]));
        try (InputStream in = new FileInputStream(args[2]); OutputStream out = new FileOutputStream(args[2])) {
            System.out.println("Устройство " + device.id + " ждет запросы на " + args[2]);
            while (true) {
                byte[] request = readRequest(in);
                byte[] answer = device.answer(request);
                if (answer != null) {
                    Thread.sleep(REPLY_DELAY_MS);
                    out.write(answer);
                    out.flush();
                }
            }
        }
    }

    // Запрос - все байты до паузы примерно в 50 мс
    private static byte[] readRequest(InputStream in) throws IOException, InterruptedException {
        byte[] first = new byte[1];
        if (in.read(first) < 0) throw new IOException("линия закрыта");
        ByteBuffer request = ByteBuffer.allocate(4096).put(first);
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() - last < 50) {
            int available = in.available();
            if (available > 0) {
                int count = in.read(request.array(), request.position(), Math.min(available, request.remaining()));
                request.position(request.position() + count);
                last = System.currentTimeMillis();
            } else {
                Thread.sleep(5);
            }
        }
        return Arrays.copyOf(request.array(), request.position());
    }

    private boolean isMine(String requestId) {
        return id.equalsIgnoreCase(requestId) || UNI_ID.equalsIgnoreCase(requestId);
    }

    byte[] answer(byte[] request) throws IOException {
        String text = new String(request, StandardCharsets.ISO_8859_1);
        ByteBuffer frame = ByteBuffer.wrap(request);

        if (text.startsWith("reboot -id ")) {
            return reply(isMine(text.substring(11)), "перезагрузка в загрузчик (строковый режим)", C_OK);
        }
        if (text.startsWith("info -id ")) {
            return reply(isMine(text.substring(9)), "информация о приложении", ("application: id " + id + ", firmware "
                    + firmwareSize() + " bytes").getBytes(StandardCharsets.US_ASCII));
        }
        if (request.length == 14 && frame.getShort(0) == 14 && frame.getShort(2) == (short) 0xABCD && frame.getShort(8) == 2) {
            CRC32 crc = new CRC32();
            crc.update(request, 0, 10);
            boolean mine = frame.getInt(10) == (int) crc.getValue() && isMine(String.format("%08X", frame.getInt(4)));
            return reply(mine, "перезагрузка в загрузчик (бинарный режим)", request);
        }
        if (request.length == 8 && Byte.toUnsignedInt(request[0]) == MODBUS_ADDR && request[1] == 6) {
            int crc = modbusCrc16(request, 6);
            boolean valid = Byte.toUnsignedInt(request[6]) == (crc & 0xFF) && Byte.toUnsignedInt(request[7]) == (crc >>> 8)
                    && frame.getShort(2) == (short) 0xF005 && frame.getShort(4) == (short) 0xEEEE;
            return reply(valid, "перезагрузка в загрузчик (MODBUS RTU)", request);
        }
        if (request.length < 4 || !isMine(String.format("%08X", frame.getInt(0)))) {
            return reply(false, "запрос", null);
        }

        // запросы загрузчика: за 4 байтами ID идет команда
        byte[] command = Arrays.copyOfRange(request, 4, request.length);
        String commandText = new String(command, StandardCharsets.ISO_8859_1);
        if (commandText.equals("info")) {
            return reply(true, "информация о загрузчике", ("bootloader: id " + id + ", received "
                    + firmwareSize() + " bytes").getBytes(StandardCharsets.US_ASCII));
        }
        if (commandText.equals("init")) {
            Files.write(firmware, new byte[0]);
            return reply(true, "init: файл прошивки очищен", C_OK);
        }
        if (command.length == 18 && frame.getInt(4) == 0x736E7772) {
            return reply(true, String.format("серийный номер %08X, дата изготовления %s", frame.getInt(8),
                    new String(command, 8, 10, StandardCharsets.US_ASCII)), C_OK);
        }
        if (firmwareSize() + command.length > FLASH_SIZE) {
            return reply(false, "пакет прошивки " + command.length + " байт не помещается во flash", null);
        }
        Files.write(firmware, command, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return reply(true, "пакет прошивки " + command.length + " байт", C_OK);
    }

    private long firmwareSize() throws IOException {
        return Files.exists(firmware) ? Files.size(firmware) : 0;
    }

    private byte[] reply(boolean answered, String what, byte[] answer) {
        System.out.println((answered ? "ответ: " : "без ответа: ") + what);
        return answered ? answer : null;
    }

    private static int modbusCrc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= Byte.toUnsignedInt(data[i]);
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
