/*
 * Allocates direct or heap ByteBuffers and encodes longs as zigzag variable-length bytes through
 * any VBuf, byte by byte.
 */
package v.common.buf;

import java.nio.ByteBuffer;

/**
 * 缓存区工具
 */
public final class VBufUtil {

    private VBufUtil() {
    }

    public static ByteBuffer allocate(boolean direct, int size) {
        return direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
    }

    /**
     * 写入变长数字：zigzag后每字节7位，高位为1表示后面还有
     *
     * @return 写入的字节数
     */
    public static int encodeNumber(long v, VBuf<?> buf) {
        // Zigzag maps small magnitudes to small codes: -1 becomes 1, 1 becomes 2, and -500500
        // becomes 1000999.
        long n = (v << 1) ^ (v >> 63);
        int count = 1;
        // Each pass emits the low 7 bits with the high bit set; 1000999 needs 20 bits, so it takes
        // 3 bytes.
        while ((n & ~0x7FL) != 0) {
            buf.writeByte((int) ((n & 0x7F) | 0x80));
            n >>>= 7;
            count++;
        }
        buf.writeByte((int) n);
        return count;
    }

    /**
     * 读取{@link #encodeNumber}写入的数字
     */
    public static long decodeNumber(VBuf<?> buf) {
        long n = 0;
        int b;
        int shift = 0;
        do {
            b = buf.readUnsignedByte();
            n |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        // Undoes zigzag: 1000999 >>> 1 is 500499, the low bit 1 gives a mask of -1, and 500499 ^
        // -1 is -500500.
        return (n >>> 1) ^ -(n & 1);
    }
}
