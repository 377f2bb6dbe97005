/*
 * Checks CRC32_RFC1952 and ModbusCRC16 on known inputs and on frames built field by field in one
 * ByteBuffer, where the checksum of the bytes written so far is added to the same buffer. This
 * only works because update reads from index 0 up to the position and does not move the position.
 */
package Utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

// Контрольные суммы запросов перезагрузки, собранные так же, как в LoadFirmwareThread.applToBootRequest
class CRCTest {

    private static byte[] written(ByteBuffer buffer) {
        // Returns only the bytes written so far; the rest of the 20 byte array is left out.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static byte[] bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length);
        for (int value : values) buffer.put((byte) value);
        return buffer.array();
    }

    @Test
    void crc32CoversBytesUpToPositionAndLeavesPosition() {
        ByteBuffer check = ByteBuffer.allocate(20).put("123456789".getBytes(StandardCharsets.US_ASCII));
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII text 123456789.
        assertEquals(0xCBF43926, new CRC32_RFC1952().update(check).getValue());
        assertEquals(9, check.position());

        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) 14).putShort((short) 0xABCD)
                .put(new byte[] {0x1A, 0x2B, 0x3C, 0x4D}).putShort((short) 2)
                .putInt(new CRC32_RFC1952().update(buffer).getValue());
        // The last four bytes are the big-endian CRC-32 of the ten bytes before them.
        assertArrayEquals(bytes(0x00, 0x0E, 0xAB, 0xCD, 0x1A, 0x2B, 0x3C, 0x4D, 0x00, 0x02, 0x49, 0x48, 0xB1, 0x3B), written(buffer));
    }

    @Test
    void modbusCrc16IsSentLowByteFirst() {
        ByteBuffer read = ByteBuffer.allocate(20).put(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x01));
        read.putShort(new ModbusCRC16().update(read).getValue());
        // The register ends at 0x0A84, and getValue swaps the bytes, so putShort sends 84 then 0A,
        // low byte first.
        assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x01, 0x84, 0x0A), written(read));

        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        // 240 is the address byte 0xF0, followed by function code 6.
        buffer.put((byte) 240).put((byte) 0x6)
                .putShort((short) 0xF005).putShort((short) 0xEEEE)
                .putShort(new ModbusCRC16().update(buffer).getValue());
        assertArrayEquals(bytes(0xF0, 0x06, 0xF0, 0x05, 0xEE, 0xEE, 0x72, 0x06), written(buffer));
    }
}
