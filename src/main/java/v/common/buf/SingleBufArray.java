/*
 * Wraps one ByteBuffer as a byte stream with absolute readPos and writePos fields, and sets the
 * buffer's own position and limit from these fields before each access. Writes pass through
 * writeBufWithCheck, which rejects read-only buffers and, when incCapacity is positive, swaps in a
 * larger copy. Reads pass through readBufWithCheck or the protected read helper and stop at
 * writePos. Wrapping an existing buffer gives incCapacity 0, so such an instance never grows and
 * throws on a write that would pass its capacity.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.common.helper.NumberHelper;

/**
 * 单个ByteBuffer的读写缓存区<br>
 * 不安全，attr属性并未进行可见性修饰，仅在非多线程环境下或与其他类协助（volatile注解、synchronized/lock）使用<br>
 */
public class SingleBufArray implements VBuf<ByteBuffer> {

    /**
     * Replaced by a larger buffer when writing grows it, so a reference taken earlier from buf()
     * may no longer be the one in use.
     */
    protected ByteBuffer buf;
    protected int writePos;
    protected int readPos;
    /**
     * Cached copy of buf.capacity(), refreshed after growth.
     */
    protected int capacity;
    /**
     * Saved positions that the reset methods restore; they start equal to the initial writePos and
     * readPos.
     */
    protected int writeMark;
    protected int readMark;

    /**
     * 增长容量
     */
    protected final int incCapacity;
    /**
     * read only flag
     */
    protected final boolean readOnly;


    /**
     * 构造实例
     */
    public SingleBufArray() {
        this(false);
    }

    /**
     * 构造实例
     *
     * @param direct 是否直接缓存区
     */
    public SingleBufArray(boolean direct) {
        // Default initial size and growth step are both 32 bytes.
        this(direct, 32, 32);
    }

    /**
     * 构造实例
     *
     * @param direct 是否直接缓存区
     * @param inc    自动增加缓存器大小
     */
    public SingleBufArray(boolean direct, int inc) {
        this(direct, inc, inc);
    }

    /**
     * 构造实例
     *
     * @param direct  是否直接缓存区
     * @param initCap 初始化缓存器大小
     * @param inc     自动增加缓存器大小
     */
    public SingleBufArray(boolean direct, int initCap, int inc) {
        // Non-positive sizes are raised to 1, so a buffer built here can always grow.
        this(VBufUtil.allocate(direct, initCap > 0 ? initCap : 1), 0, 0, inc > 0 ? inc : 1);
    }

    /**
     * 构造实例
     *
     * @param buffer ByteBuffer
     */
    public SingleBufArray(ByteBuffer buffer) {
        // The buffer's position becomes readPos and its limit becomes writePos. Example: a flipped
        // buffer with position 0 and limit 10 has 10 readable bytes.
        this(buffer, buffer.position(), buffer.limit());
    }

    /**
     * 构造实例
     *
     * @param buffer   ByteBuffer
     * @param readPos  初始读位置
     * @param writePos 初始写位置
     */
    public SingleBufArray(ByteBuffer buffer, int readPos, int writePos) {
        this(buffer, readPos, writePos, 0);
    }

    /**
     * 构造实例
     *
     * @param buf         ByteBuffer
     * @param readPos     初始读位置
     * @param writePos    初始写位置
     * @param incCapacity 增加容量
     */
    protected SingleBufArray(ByteBuffer buf, int readPos, int writePos, int incCapacity) {
        // Checked once here; every write is refused afterwards if the buffer is read-only.
        this.readOnly = buf.isReadOnly();
        this.buf = buf;
        this.capacity = buf.capacity();
        this.writePos = writePos;
        this.writeMark = writePos;
        this.readPos = readPos;
        this.readMark = readPos;
        this.incCapacity = incCapacity;
    }

    /**
     * 获取写ByteBuffer并检查容量
     *
     * @param len 检查写入数据长度
     * @return ByteBuffer
     */
    protected ByteBuffer writeBufWithCheck(int len) {
        if (this.readOnly) {
            throw new RuntimeException("buf read only.");
        }
        int need = len + this.writePos;
        if (need > this.capacity) {
            // A capacity of 0 here means growth is off, which is the case for the public
            // ByteBuffer-wrapping constructors.
            if (incCapacity <= 0) {
                throw new RuntimeException("buf write out of capacity.");
            }
            // The new size adds NumberHelper.cell of the shortfall and incCapacity to the old
            // capacity. Clearing the old buffer copies its full 0..capacity range, so existing
            // offsets stay valid.
            ByteBuffer buffer = VBufUtil.allocate(this.buf.isDirect(), NumberHelper.cell((need - this.capacity), this.incCapacity) + this.capacity);
            this.buf.clear();
            buffer.put(this.buf);
            this.buf = buffer;
            this.capacity = this.buf.capacity();
        }
        // Positioned at writePos with the limit at capacity; the caller's put then advances
        // writePos by the bytes written.
        buf.clear().position(this.writePos);
        return buf;
    }

    @Override
    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int off, int len) {
        writeBufWithCheck(len).put(bytes, off, len);
        this.writePos += len;
    }

    @Override
    public void write(ByteBuffer buffer) {
        int len = buffer.remaining();
        writeBufWithCheck(len).put(buffer);
        this.writePos += len;
    }

    @Override
    public void writeBoolean(boolean v) {
        writeBufWithCheck(1).put(v ? (byte) 1 : 0);
        this.writePos++;
    }

    @Override
    public void writeByte(int v) {
        writeBufWithCheck(1).put((byte) v);
        this.writePos++;
    }

    @Override
    public void writeShort(int v) {
        writeBufWithCheck(2).putShort((short) v);
        this.writePos += 2;
    }

    @Override
    public void writeInt(int v) {
        writeBufWithCheck(4).putInt(v);
        this.writePos += 4;
    }

    @Override
    public void writeLong(long v) {
        writeBufWithCheck(8).putLong(v);
        this.writePos += 8;
    }

    @Override
    public int writeNumber(long l) {
        return VBufUtil.encodeNumber(l, this);
    }

    @Override
    public void writeFloat(float f) {
        writeInt(Float.floatToRawIntBits(f));
    }

    @Override
    public void writeDouble(double d) {
        writeLong(Double.doubleToRawLongBits(d));
    }


    /**
     * 重置读ByteBuffer并检查容量
     *
     * @param len 检查读取数据长度
     * @return ByteBuffer
     */
    protected ByteBuffer readBufWithCheck(int len) {
        // Throws before touching the buffer, so a failed read leaves readPos unchanged.
        if ((this.readPos + len) > this.writePos) {
            throw new RuntimeException("buf is not enough.");
        }
        // The limit is writePos so that getShort, getInt and the others cannot read past the
        // written data.
        this.buf.limit(this.writePos).position(this.readPos);
        return this.buf;
    }


    @Override
    public void readFully(byte[] bytes) {
        readFully(bytes, 0, bytes.length);
    }

    @Override
    public void readFully(byte[] bytes, int off, int len) {
        // The whole length is checked first, so the copy that follows reads exactly len bytes.
        read(readBufWithCheck(len), bytes, off, len);
    }

    @Override
    public int read(byte[] bytes) {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        // Not checked, so the helper below can clamp the length to the unread bytes.
        this.buf.limit(this.writePos).position(this.readPos);
        return read(this.buf, bytes, off, len);
    }

    /**
     * 读取ByteBuffer
     *
     * @param buffer ByteBuffer
     * @param bytes  byte array
     * @param off    off
     * @param len    length
     * @return int
     */
    protected int read(ByteBuffer buffer, byte[] bytes, int off, int len) {
        if (len < 1) {
            return 0;
        }
        int readLen, remain;
        // Example: len 8 with 3 bytes unread copies 3 and returns 3. With 0 unread it returns -1.
        if ((remain = buffer.remaining()) < len) {
            len = remain;
        }
        if (len > 0) {
            buffer.get(bytes, off, len);
            this.readPos += len;
            readLen = len;
        } else {
            readLen = -1;
        }
        return readLen;
    }

    @Override
    public int read(ByteBuffer buffer) {
        int len = buffer.remaining();
        if (len < 1) {
            return 0;
        }
        int readLen;
        // The copy is clamped to remain(); -1 is returned only when the destination has room but
        // no bytes are unread.
        if ((readLen = remain()) < len) {
            len = readLen;
        }
        if (len > 0) {
            // The limit is narrowed so that put copies exactly len bytes even when the destination
            // has more room.
            this.buf.limit(this.readPos + len).position(this.readPos);
            buffer.put(this.buf);
            this.readPos += len;
            readLen = len;
        } else {
            readLen = -1;
        }
        return readLen;
    }

    @Override
    public boolean readBoolean() {
        byte get = readBufWithCheck(1).get();
        this.readPos++;
        return get != 0;
    }

    @Override
    public byte readByte() {
        byte get = readBufWithCheck(1).get();
        this.readPos++;
        return get;
    }

    @Override
    public int readUnsignedByte() {
        return 0xff & readByte();
    }

    @Override
    public short readShort() {
        short s = readBufWithCheck(2).getShort();
        this.readPos += 2;
        return s;
    }

    @Override
    public int readUnsignedShort() {
        return 0xffff & readShort();
    }

    @Override
    public int readInt() {
        int v = readBufWithCheck(4).getInt();
        this.readPos += 4;
        return v;
    }

    @Override
    public long readLong() {
        long v = readBufWithCheck(8).getLong();
        this.readPos += 8;
        return v;
    }

    @Override
    public long readNumber() {
        return VBufUtil.decodeNumber(this);
    }

    @Override
    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }


    @Override
    public int remain() {
        return this.writePos - this.readPos;
    }

    @Override
    public int markWritePos() {
        // The read mark is separate; markPos sets both.
        return this.writeMark = this.writePos;
    }

    @Override
    public int writePos() {
        return this.writePos;
    }

    @Override
    public int resetWriteMark() {
        // Returns the writePos before the reset, from writePos(int).
        return writePos(this.writeMark);
    }

    @Override
    public int writePos(int writePos) {
        int pos = this.writePos;
        // Stored without any range check; the next read or write uses it as it is.
        this.writePos = writePos;
        return pos;
    }

    @Override
    public int markReadPos() {
        return this.readMark = this.readPos;
    }

    @Override
    public int readPos() {
        return this.readPos;
    }

    @Override
    public int resetReadMark() {
        return readPos(this.readMark);
    }

    @Override
    public int readPos(int readPos) {
        int pos = this.readPos;
        this.readPos = readPos;
        return pos;
    }

    @Override
    public void markPos() {
        markWritePos();
        markReadPos();
    }

    @Override
    public void resetMark() {
        resetWriteMark();
        resetReadMark();
    }

    @Override
    public void clear() {
        // Only positions and marks are reset; the buffer, its contents and its capacity are kept.
        this.readMark = 0;
        this.writeMark = 0;
        this.readPos = 0;
        this.writePos = 0;
    }

    @Override
    public int capacity() {
        return this.capacity;
    }

    @Override
    public ByteBuffer buf() {
        // Hands out the internal buffer framed to the unread bytes; reading through it does not
        // move readPos.
        this.buf.limit(this.writePos).position(this.readPos);
        return this.buf;
    }

    @Override
    public byte[] toArray() {
        byte[] out = new byte[remain()];
        // Copies all unread bytes through buf(), so readPos is not advanced.
        buf().get(out);
        return out;
    }

    @Override
    public String toString() {
        return toString(Charset.defaultCharset());
    }

    @Override
    public String toString(String charsetName) {
        return toString(Charset.forName(charsetName));
    }

    @Override
    public String toString(Charset charset) {
        return new String(toArray(), charset);
    }
}
