/*
 * Keeps a growable byte stream as a list of fixed-size ByteBuffer blocks, with a read cursor that
 * trails a write cursor. Each cursor is held three ways: an absolute position over all blocks, a
 * block index, and an offset inside that block. Every write resolves its block through writeBuf
 * and every read through readBuf, then advances the absolute value and the in-block value
 * together. Writes call checkCapacity first so enough blocks exist before any byte goes in, and
 * reads stop at writePos. BufEnumeration and toArray walk the blocks from the read cursor without
 * moving it.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Enumeration;

import v.common.util.AutoArray;

/**
 * 多组ByteBuffer的循环读写缓存区<br>
 * 不安全，attr属性并未进行可见性修饰，仅在非多线程环境下或与其他类协助（volatile注解、synchronized/lock）使用<br>
 */
public class MultiBufArray implements VBuf<AutoArray<ByteBuffer>> {

    /**
     * Passed to VBufUtil.allocate for every block, including blocks added later by growth.
     */
    protected boolean direct;
    /**
     * 增长容量
     */
    protected final int incCapacity;
    /**
     * 缓存区
     */
    protected final AutoArray<ByteBuffer> bufs;
    /**
     * 循环读索引
     */
    protected int readIdx;
    /**
     * readPos counts bytes consumed since clear, and readCPos is the offset inside block readIdx;
     * incReadPos always moves both by the same amount.
     */
    protected int readPos;
    protected int readCPos;
    /**
     * 保留循环读索引
     */
    protected int maskRIdx;
    /**
     * Saved by markReadPos together with maskRIdx, and copied back by resetReadMark.
     */
    protected int maskRPos;
    protected int maskRCPos;
    /**
     * 循环写索引
     */
    protected int writeIdx;
    /**
     * writePos is the absolute end of readable data; writeCPos is the offset in block writeIdx and
     * may equal that block's capacity until the next writeBuf call moves on to the next block.
     */
    protected int writePos;
    protected int writeCPos;
    /**
     * 保留循环写索引
     */
    protected int maskWIdx;
    /**
     * Saved by markWritePos together with maskWIdx, and copied back by resetWriteMark.
     */
    protected int maskWPos;
    protected int maskWCPos;

    /**
     * 总容量
     */
    protected int capacity;


    /**
     * 构造实例
     *
     * @param direct 是否直接缓存区
     */
    public MultiBufArray(boolean direct) {
        // The first block and each growth step are both 64 bytes.
        this(direct, 64, 64);
    }

    /**
     * 构造实例
     *
     * @param direct 是否直接缓存区
     * @param size   默认缓存区大小
     */
    public MultiBufArray(boolean direct, int size) {
        this(direct, size, size);
    }

    /**
     * 构造实例
     *
     * @param direct    是否直接缓存区
     * @param blockSize 初始缓存区大小
     * @param incSize   自动扩容缓存区大小
     */
    public MultiBufArray(boolean direct, int blockSize, int incSize) {
        // A non-positive growth size is raised to 1 so that the loop in checkCapacity always makes
        // progress.
        int inc = incSize > 0 ? incSize : 1;
        this.direct = direct;
        this.incCapacity = inc;
        this.bufs = new AutoArray<>(4, 4);
        // clear only zeroes cursors and marks, so capacity is reset here before the first block is
        // added.
        this.clear();
        this.capacity = 0;
        incBuf(blockSize > 0 ? blockSize : 1);
    }


    /**
     * 检查容量并扩容
     *
     * @param len 数据长度
     */
    private void checkCapacity(int len) {
        // Compares the absolute end of the write with the summed block capacity. Example: one
        // 64-byte block, writePos 50, len 100 gives need 150, so two 64-byte blocks are added and
        // capacity becomes 192.
        int need = len + this.writePos;
        if (need > this.capacity) {
            do {
                incBuf(this.incCapacity);
            } while (need > this.capacity);
        }
    }

    /**
     * 增加缓存区
     *
     * @param size 大小
     */
    private void incBuf(int size) {
        // Blocks are only ever appended; none are removed, even by clear.
        ByteBuffer buffer = VBufUtil.allocate(this.direct, size);
        this.bufs.add(buffer);
        this.capacity += size;
    }

    /**
     * 获取写缓存区
     */
    private ByteBuffer writeBuf() {
        // The stored block's position and limit are rebuilt from writeCPos on every call, because
        // reads, toArray and the enumeration move the same buffer objects.
        ByteBuffer buffer = this.bufs.get(this.writeIdx);
        buffer.clear().position(this.writeCPos);
        if (buffer.hasRemaining()) {
            return buffer;
        }
        // The current block is full, so writing moves to offset 0 of the next block, which
        // checkCapacity must already have added.
        this.writeCPos = 0;
        buffer = this.bufs.get(++this.writeIdx);
        buffer.clear();
        return buffer;
    }

    /**
     * 增加写位置
     */
    private void incWritePos(int n) {
        this.writePos += n;
        this.writeCPos += n;
    }

    /**
     * Does no capacity check of its own; each caller calls checkCapacity first.
     */
    private void writeByte0(byte b) {
        writeBuf().put(b);
        incWritePos(1);
    }

    @Override
    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int off, int len) {
        // Bytes are copied block by block. Example: two empty 64-byte blocks and len 100 put 64
        // bytes into block 0, then writeBuf moves on and 36 bytes go into block 1.
        checkCapacity(len);
        int readLen;
        while (len > 0) {
            ByteBuffer buffer = writeBuf();
            if ((readLen = buffer.remaining()) > len) {
                readLen = len;
            }
            buffer.put(bytes, off, readLen);
            off += readLen;
            len -= readLen;
            incWritePos(readLen);
        }
    }

    @Override
    public void write(ByteBuffer buffer) {
        // The source's limit is narrowed to each chunk so that put copies only readLen bytes; over
        // the loop the source's position advances by the full len.
        int len = buffer.remaining();
        checkCapacity(len);
        int readLen;
        while (len > 0) {
            ByteBuffer outBuffer = writeBuf();
            if ((readLen = outBuffer.remaining()) > len) {
                readLen = len;
            }
            buffer.limit(buffer.position() + readLen);
            outBuffer.put(buffer);
            len -= readLen;
            incWritePos(readLen);
        }
    }


    @Override
    public void writeBoolean(boolean v) {
        checkCapacity(1);
        writeByte0(v ? (byte) 1 : (byte) 0);
    }

    @Override
    public void writeByte(int v) {
        checkCapacity(1);
        writeByte0((byte) v);
    }

    @Override
    public void writeShort(int v) {
        checkCapacity(2);
        ByteBuffer outBuffer = writeBuf();
        // Fewer than 2 bytes are left in this block, so the value is split high byte first, and
        // writeByte0 crosses into the next block. Otherwise putShort writes both bytes at once.
        if (outBuffer.remaining() < 2) {
            writeByte0((byte) (0xff & (v >>> 8)));
            writeByte0((byte) (0xff & v));
        } else {    //快速写入
            outBuffer.putShort((short) v);
            incWritePos(2);
        }
    }

    @Override
    public void writeInt(int v) {
        checkCapacity(4);
        ByteBuffer outBuffer = writeBuf();
        // Same split as writeShort: four bytes from the most significant down when the int would
        // straddle two blocks.
        if (outBuffer.remaining() < 4) {
            writeByte0((byte) (0xff & (v >>> 24)));
            writeByte0((byte) (0xff & (v >>> 16)));
            writeByte0((byte) (0xff & (v >>> 8)));
            writeByte0((byte) (0xff & v));
        } else {    //快速写入
            outBuffer.putInt(v);
            incWritePos(4);
        }
    }

    @Override
    public void writeLong(long v) {
        checkCapacity(8);
        ByteBuffer outBuffer = writeBuf();
        // Eight bytes, most significant first, when the long does not fit in the rest of the
        // current block.
        if (outBuffer.remaining() < 8) {
            writeByte0((byte) (0xffL & (v >>> 56)));
            writeByte0((byte) (0xffL & (v >>> 48)));
            writeByte0((byte) (0xffL & (v >>> 40)));
            writeByte0((byte) (0xffL & (v >>> 32)));
            writeByte0((byte) (0xffL & (v >>> 24)));
            writeByte0((byte) (0xffL & (v >>> 16)));
            writeByte0((byte) (0xffL & (v >>> 8)));
            writeByte0((byte) (0xffL & v));
        } else {    //快速写入
            outBuffer.putLong(v);
            incWritePos(8);
        }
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
     * 检查可读空间
     *
     * @param len 读取空间
     */
    private void checkRemain(int len) {
        // Fails before any byte is consumed, so a short buffer leaves the read cursor unchanged.
        if ((this.readPos + len) > this.writePos) {
            throw new RuntimeException("buf is not enough.");
        }
    }

    /**
     * 获取读缓存区
     */
    private ByteBuffer readBuf() {
        // In the block the writer is still filling, the limit is writeCPos so bytes not yet
        // written are never read.
        ByteBuffer buffer = this.bufs.get(this.readIdx);
        if (this.readIdx == this.writeIdx) {
            buffer.limit(this.writeCPos).position(this.readCPos);
        } else {
            // An earlier block is readable up to its full capacity. If readCPos has reached its
            // end, reading steps to the next block, which may itself be the write block and so
            // needs the writeCPos limit.
            buffer.clear().position(this.readCPos);
            if (!buffer.hasRemaining()) {
                this.readCPos = 0;
                buffer = this.bufs.get(++this.readIdx);
                buffer.clear();
                if (this.readIdx == this.writeIdx) {
                    buffer.limit(this.writeCPos);
                }
            }
        }
        return buffer;
    }

    /**
     * 增加读位置
     */
    private void incReadPos(int n) {
        this.readCPos += n;
        this.readPos += n;
    }

    private byte readByte0() {
        byte get = readBuf().get();
        incReadPos(1);
        return get;
    }

    @Override
    public void readFully(byte[] bytes) {
        readFully(bytes, 0, bytes.length);
    }

    @Override
    public void readFully(byte[] bytes, int off, int len) {
        // The whole length is checked first, so readFully either reads all len bytes or throws
        // without reading any.
        checkRemain(len);
        read(bytes, off, len);
    }

    @Override
    public int read(byte[] bytes) {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        if (len < 1) {
            return 0;
        }
        int readLen, readTotal = 0;
        ByteBuffer buffer;
        // Stops when len is met or the written data runs out. It returns -1 only when len is
        // positive and nothing was read, for example when remain() is 0.
        while (len > 0 && this.readPos < this.writePos) {
            buffer = readBuf();
            if ((readLen = buffer.remaining()) > len) {
                readLen = len;
            }
            buffer.get(bytes, off, readLen);
            len -= readLen;
            off += readLen;
            readTotal += readLen;
            incReadPos(readLen);
        }
        return readTotal == 0 ? -1 : readTotal;
    }

    @Override
    public int read(ByteBuffer buffer) {
        int len = buffer.remaining();
        if (len < 1) {
            return 0;
        }
        int readLen, readTotal = 0;
        ByteBuffer rBuffer;
        while (len > 0 && this.readPos < this.writePos) {
            rBuffer = readBuf();
            // The block holds more than the destination can take, so its limit is cut to readLen
            // and put copies exactly that much.
            if ((readLen = rBuffer.remaining()) > len) {
                readLen = len;
                rBuffer.limit(rBuffer.position() + readLen);
            }
            buffer.put(rBuffer);
            len -= readLen;
            readTotal += readLen;
            incReadPos(readLen);
        }
        return readTotal == 0 ? -1 : readTotal;
    }

    @Override
    public boolean readBoolean() {
        checkRemain(1);
        return readByte0() != 0;
    }

    @Override
    public byte readByte() {
        checkRemain(1);
        return readByte0();
    }

    @Override
    public int readUnsignedByte() {
        return 0xff & readByte();
    }

    @Override
    public short readShort() {
        checkRemain(2);
        ByteBuffer buffer = readBuf();
        // The short straddles two blocks, so it is rebuilt byte by byte. The cast to short drops
        // the sign-extended upper bits of the first byte.
        if (buffer.remaining() < 2) {
            return (short) ((readByte0() << 8) | 0xff & readByte0());
        } else { //快速读取
            // Moving the counters before getShort is harmless, because the buffer keeps its own
            // position, which readBuf has already set.
            incReadPos(2);
            return buffer.getShort();
        }
    }

    @Override
    public int readUnsignedShort() {
        return 0xffff & readShort();
    }

    @Override
    public int readInt() {
        checkRemain(4);
        ByteBuffer buffer = readBuf();
        if (buffer.remaining() < 4) {
            // Each step shifts the value left by 8 and ORs in the next byte, masked to 0..255,
            // which gives a big-endian int from four reads that may cross blocks.
            return (((readByte0() << 8) | (0xff & readByte0())) << 8 | (0xff & readByte0())) << 8 | (0xff & readByte0());
        } else { //快速读取
            incReadPos(4);
            return buffer.getInt();
        }
    }

    @Override
    public long readLong() {
        checkRemain(8);
        ByteBuffer buffer = readBuf();
        if (buffer.remaining() < 8) {
            // The first byte is widened to long before its shifts, so after seven shifts by 8 it
            // ends up in the top byte of the result.
            return ((((((((((((((long) readByte0() << 8) | (0xff & readByte0())) << 8) | (0xff & readByte0())) << 8) | (0xff & readByte0())) << 8) | (0xff & readByte0())) << 8) | (0xff & readByte0())) << 8) | (0xff & readByte0())) << 8) | (0xff & readByte0());
        } else { //快速读取
            incReadPos(8);
            return buffer.getLong();
        }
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
        // All three write-cursor values are saved, so resetWriteMark needs no walk over the
        // blocks.
        this.maskWIdx = this.writeIdx;
        this.maskWCPos = this.writeCPos;
        return this.maskWPos = this.writePos;
    }

    @Override
    public int writePos() {
        return this.writePos;
    }

    @Override
    public int resetWriteMark() {
        // Returns the writePos in effect before the reset, not the mark.
        this.writeIdx = this.maskWIdx;
        this.writeCPos = this.maskWCPos;
        int pos = this.writePos;
        this.writePos = this.maskWPos;
        return pos;
    }

    @Override
    public int writePos(int writePos) {
        // Converts the absolute position to a block index and offset by subtracting block
        // capacities. Example: blocks of 64 and 64, position 100, gives block 1 at offset 36.
        // Returns the previous writePos.
        int pos = this.writePos;
        this.writePos = writePos;
        int olen, idx = 0;
        ByteBuffer olBuf;
        AutoArray<ByteBuffer> buffers = this.bufs;
        final int len = buffers.length();
        for (; idx < len; idx++) {
            olBuf = buffers.get(idx);
            // A position equal to a block's capacity stays in that block at its end offset, and
            // writeBuf moves on to the next block on the next write.
            if (writePos <= (olen = olBuf.capacity())) {
                this.writeIdx = idx;
                this.writeCPos = writePos;
                break;
            }
            writePos -= olen;
        }
        return pos;
    }

    @Override
    public int markReadPos() {
        this.maskRIdx = this.readIdx;
        this.maskRCPos = this.readCPos;
        return this.maskRPos = this.readPos;
    }

    @Override
    public int readPos() {
        return this.readPos;
    }

    @Override
    public int resetReadMark() {
        this.readIdx = this.maskRIdx;
        this.readCPos = this.maskRCPos;
        int pos = this.readPos;
        this.readPos = this.maskRPos;
        return pos;
    }


    @Override
    public int readPos(int readPos) {
        // Same walk as writePos(int), applied to the read cursor. Returns the previous readPos.
        int pos = this.readPos;
        this.readPos = readPos;
        int olen, idx = 0;
        ByteBuffer olBuf;
        AutoArray<ByteBuffer> buffers = this.bufs;
        final int len = buffers.length();
        for (; idx < len; idx++) {
            olBuf = buffers.get(idx);
            if (readPos <= (olen = olBuf.capacity())) {
                this.readIdx = idx;
                this.readCPos = readPos;
                break;
            }
            readPos -= olen;
        }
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
        // Blocks and capacity are kept, so later writes reuse the existing blocks from index 0.
        this.readIdx = 0;
        this.readPos = 0;
        this.readCPos = 0;
        this.maskRIdx = 0;
        this.maskRPos = 0;
        this.maskRCPos = 0;
        this.writeIdx = 0;
        this.writePos = 0;
        this.writeCPos = 0;
        this.maskWIdx = 0;
        this.maskWPos = 0;
        this.maskWCPos = 0;
    }

    @Override
    public int capacity() {
        return this.capacity;
    }

    @Override
    public AutoArray<ByteBuffer> buf() {
        // Returns the live block list. Position and limit of each block are overwritten on the
        // next read or write.
        return this.bufs;
    }

    @Override
    public byte[] toArray() {
        // The array is sized to remain() and filled chunk by chunk from a fresh enumeration, so
        // readPos is left unchanged.
        byte[] out = new byte[remain()];
        int pos = 0;
        BufEnumeration en = new BufEnumeration(this);
        ByteBuffer buffer;
        while (en.hasMoreElements()) {
            // nextElement0 hands back the stored block itself rather than a read-only view; only
            // its position moves while copying.
            buffer = en.nextElement0();
            int len = buffer.remaining();
            buffer.get(out, pos, len);
            pos += len;
        }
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


    /**
     * Enumeration of ByteBuffer
     */
    public Enumeration<ByteBuffer> enumrationFlip() {
        // Starts at the current read cursor and yields each block's readable part as a read-only
        // view.
        return new BufEnumeration(this);
    }

    /**
     * Takes a snapshot of the read cursor and remain() when built; writes made afterwards are not
     * included.
     */
    private static final class BufEnumeration implements Enumeration<ByteBuffer> {
        protected final AutoArray<ByteBuffer> bufs;
        protected int remain;
        protected int readIdx;
        protected int readCPos;

        /**
         * 构造实例
         */
        public BufEnumeration(MultiBufArray array) {
            this.bufs = array.bufs;
            this.remain = array.remain();
            this.readIdx = array.readIdx;
            this.readCPos = array.readCPos;
        }

        @Override
        public boolean hasMoreElements() {
            return this.remain > 0;
        }

        @Override
        public ByteBuffer nextElement() {
            return nextElement0().asReadOnlyBuffer();
        }

        /**
         * Only the first element starts at the saved readCPos; later ones start at 0, and the last
         * is cut to what is left. Example: 64-byte blocks, readCPos 60, remain 10 yields 4 bytes,
         * then 6.
         */
        public ByteBuffer nextElement0() {
            ByteBuffer buffer = this.bufs.get(this.readIdx++);
            buffer.clear().position(this.readCPos);
            if (buffer.remaining() > remain) {
                buffer.limit(this.readCPos + this.remain);
            }
            this.remain -= buffer.remaining();
            this.readCPos = 0;
            return buffer;
        }
    }
}
