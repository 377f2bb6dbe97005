package Utils;

import java.nio.ByteBuffer;

/**
 * CRC-16 Modbus RTU: начальное значение 0xFFFF, отраженный полином 0xA001. update берет байты
 * буфера с индекса 0 до его текущей позиции и оставляет позицию на месте.
 */
public class ModbusCRC16 {
    private int crc = 0xFFFF;

    public ModbusCRC16 update(ByteBuffer buffer) {
        for (int I = 0; I < buffer.position(); I++) {
            crc ^= Byte.toUnsignedInt(buffer.get(I));
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return this;
    }

    // Modbus передает CRC младшим байтом вперед, поэтому для putShort байты меняются местами
    public short getValue() {
        return (short) (((crc & 0xFF) << 8) | (crc >>> 8));
    }
}
