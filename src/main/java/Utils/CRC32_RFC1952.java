package Utils;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * CRC-32 по RFC 1952 (gzip), как считает java.util.zip.CRC32. update берет байты буфера с индекса 0
 * до его текущей позиции и оставляет позицию на месте.
 */
public class CRC32_RFC1952 {
    private final CRC32 crc = new CRC32();

    public CRC32_RFC1952 update(ByteBuffer buffer) {
        crc.update(buffer.array(), buffer.arrayOffset(), buffer.position());
        return this;
    }

    public int getValue() {
        return (int) crc.getValue();
    }
}
