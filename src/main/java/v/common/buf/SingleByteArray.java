/*
 * Provides a growable byte buffer with separate read and write cursors over one backing array.
 * Writes append at writePos and call checkCapacity first, which enlarges the array or throws.
 * Reads consume bytes from readPos up to writePos and call checkRemain first. Shorts, ints and
 * longs are stored big-endian, high byte first. The mark fields save both cursors so that a caller
 * can roll back a partial read or write.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.common.helper.NumberHelper;

public class SingleByteArray implements VBuf<byte[]> {
	
	/**
	 * Only the bytes from readPos up to writePos hold live data, and capacity is kept equal to
	 * buf.length after each reallocation.
	 */
	protected byte[] buf;
	protected int writePos;
	protected int readPos;
	protected int capacity;
	protected int writeMark;
	protected int readMark;
	/**
	 * When this is zero, as it is for wrapped arrays, the buffer cannot grow and any write past
	 * the end of the array throws.
	 */
	protected final int incCapacity;
	
	public SingleByteArray() {
		this(32, 32);
	}
	
	public SingleByteArray(int initialCapacity) {
		this(initialCapacity, initialCapacity);
	}
	
	/**
	 * A non-positive initial capacity falls back to 10 bytes, and a non-positive increment falls
	 * back to 1.
	 */
	public SingleByteArray(int initialCapacity, int incCapacity) {
		this(0, 0, incCapacity > 0 ? incCapacity: 1, 
				new byte[initialCapacity > 0 ? initialCapacity : 10]);
	}
	
	public SingleByteArray(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}
	
	/**
	 * The given array is used directly rather than copied, and bytes offset to offset+length start
	 * out readable.
	 */
	public SingleByteArray(byte[] bytes, int offset, int length) {
		this(offset, offset+length, 0, bytes);
	}
	
	private SingleByteArray(int readPos, int writePos, int incCapacity, byte[] buf) {
		this.buf = buf;
		this.readPos = readPos;
		readMark = readPos;
		this.writePos = writePos;
		writeMark = writePos;
		this.capacity = this.buf.length;
		this.incCapacity = incCapacity;
	}
	
	/**
	 * The new length is the current capacity plus NumberHelper.cell of the shortfall and
	 * incCapacity.
	 */
	public void checkCapacity(int size) {
		int tol;
		if ((tol = size+writePos) > capacity) {
			if (incCapacity <= 0) {
				throw new RuntimeException("buf write out of capacity.");
			}else {
				byte[] bs = new byte[NumberHelper.cell(tol-capacity, incCapacity) + this.capacity];
				// Only bytes 0 to writePos are carried over, so data written past writePos is lost
				// when the array grows.
				System.arraycopy(this.buf, 0, bs, 0, writePos);
				this.buf = bs;
				this.capacity = this.buf.length;
			}
		}
	}
	
	/**
	 * Throws when fewer than size unread bytes lie between readPos and writePos.
	 */
	public void checkRemain(int size) {
		if (readPos + size > writePos) {
			throw new RuntimeException("buf is not enough.");
		}
	}
	
	@Override
	public int remain() { return writePos - readPos; }

	@Override
	public int markWritePos() { return (writeMark = writePos); }

	@Override
	public int resetWriteMark() { return writePos(writeMark); }

	@Override
	public int writePos() { return writePos; }

	/**
	 * Returns the previous position and does not check bounds, so a later read or write trusts
	 * this value.
	 */
	@Override
	public int writePos(int writePos) {
		int tp = this.writePos;
		this.writePos = writePos;
		return tp;
	}

	@Override
	public int markReadPos() { return (readMark = readPos); }

	@Override
	public int resetReadMark() { return readPos(readMark); }

	@Override
	public int readPos() { return readPos; }

	@Override
	public int readPos(int readPos) {
		int tp = this.readPos;
		this.readPos = readPos;
		return tp;
	}

	/**
	 * Resets the cursors and marks only; the array keeps its old contents and its size.
	 */
	@Override
	public void clear() {
		readMark = 0;
		writeMark = 0;
		readPos = 0;
		writePos = 0;
	}

	@Override
	public int capacity() { return capacity; }

	@Override
	public void markPos() {
		markReadPos();
		markWritePos();
	}

	@Override
	public void resetMark() {
		resetReadMark();
		resetWriteMark();
	}

	/**
	 * Returns the live backing array, which a later write that grows the buffer replaces.
	 */
	@Override
	public byte[] buf() { return buf; }

	@Override
	public byte[] toArray() {
		int remain = remain();
		byte[] bs = new byte[remain];
		System.arraycopy(buf, readPos, bs, 0, remain);
		return bs;
	}

	@Override
	public String toString(String charsetName) {
		return toString(Charset.forName(charsetName));
	}

	@Override
	public String toString(Charset charset) {
		int remain = remain();
		return new String(buf, readPos, remain, charset);
	}

	@Override
	public void write(byte[] bytes) { write(bytes, 0, bytes.length); }

	@Override
	public void write(byte[] bytes, int offset, int length) {
		checkCapacity(length);
		System.arraycopy(bytes, offset, buf, writePos, length);
		writePos += length;
	}

	@Override
	public void write(ByteBuffer buffer) {
		int remaining = buffer.remaining();
		this.checkCapacity(remaining);
		// Drains every remaining byte of the source buffer and advances that buffer's position.
		buffer.get(buf, writePos, remaining);
		writePos += remaining;
	}

	@Override
	public void writeBoolean(boolean v) {
		checkCapacity(1);
		buf[writePos++] = (byte) (v ? 1 : 0);
	}

	@Override
	public void writeByte(int v) {
		checkCapacity(1);
		buf[writePos++] = (byte) v;
	}

	/**
	 * Writes high byte first, so 258 becomes 0x01 then 0x02.
	 */
	@Override
	public void writeShort(int v) {
		checkCapacity(2);
		buf[writePos++] = (byte) (0xFF & (v >>> 8));
		buf[writePos++] = (byte) (0xFF & v);
	}

	@Override
	public void writeInt(int v) {
		checkCapacity(4);
		buf[writePos++] = (byte) (0xFF & (v >>> 24));
		buf[writePos++] = (byte) (0xFF & (v >>> 16));
		buf[writePos++] = (byte) (0xFF & (v >>> 8));
		buf[writePos++] = (byte) (0xFF & (v));
	}

	@Override
	public void writeLong(long v) {
		checkCapacity(8);
		buf[writePos++] = (byte) (0xFF & (v >>> 56));
		buf[writePos++] = (byte) (0xFF & (v >>> 48));
		buf[writePos++] = (byte) (0xFF & (v >>> 40));
		buf[writePos++] = (byte) (0xFF & (v >>> 32));
		buf[writePos++] = (byte) (0xFF & (v >>> 24));
		buf[writePos++] = (byte) (0xFF & (v >>> 16));
		buf[writePos++] = (byte) (0xFF & (v >>> 8));
		buf[writePos++] = (byte) (0xFF & (v));
	}

	@Override
	public int writeNumber(long v) { return VBufUtil.encodeNumber(v, this); }

	@Override
	public void writeFloat(float v) { writeInt(Float.floatToRawIntBits(v)); }

	@Override
	public void writeDouble(double v) { writeLong(Double.doubleToRawLongBits(v)); }

	@Override
	public void readFully(byte[] bytes) { readFully(bytes, 0, bytes.length); }

	/**
	 * Unlike read, this throws instead of returning fewer bytes.
	 */
	@Override
	public void readFully(byte[] bytes, int offset, int length) {
		checkRemain(length);
		System.arraycopy(buf, readPos, bytes, offset, length);
		readPos += length;
	}

	@Override
	public int read(byte[] bytes) { return read(bytes, 0, bytes.length); }

	/**
	 * Returns 0 for a non-positive length, -1 when nothing is unread, and otherwise up to the
	 * number of unread bytes.
	 */
	@Override
	public int read(byte[] bytes, int offset, int length) {
		if (length < 1) { return 0; }
		int remain = writePos - readPos;
		if (remain < length) {
			length = remain;
		}
		if (length > 0) {
			System.arraycopy(buf, readPos, bytes, offset, length);
			readPos += length;
			return length;
		}else {
			return -1;
		}
	}

	@Override
	public int read(ByteBuffer in) {
		int needRead = in.remaining();
		if (needRead < 1) { return 0; }
		int remain = remain();
		if (remain < needRead) {
			needRead = remain;
		}
		if (needRead > 0) {
			in.put(buf, readPos, needRead);
			readPos += needRead;
			return needRead;
		}else {
			return -1;
		}
	}

	@Override
	public boolean readBoolean() {
		checkRemain(1);
		return buf[readPos++] != 0;
	}

	@Override
	public byte readByte() {
		checkRemain(1);
		return buf[readPos++];
	}

	@Override
	public int readUnsignedByte() {
		checkRemain(1);
		return (0xFF & buf[readPos++]);
	}

	/**
	 * The first byte sign-extends before the final cast to short, so 0xFF 0x80 gives -128.
	 */
	@Override
	public short readShort() {
		checkRemain(2);
		return (short) (((short)buf[readPos++] << 8) | (0xFF & buf[readPos++]));
	}

	@Override
	public int readUnsignedShort() {
		checkRemain(2);
		return ((0xFF & buf[readPos++]) << 8) | (0xFF & buf[readPos++]);
	}

	/**
	 * The first byte is left unmasked so its sign reaches the top bits, and 0x00 0x00 0x01 0x02
	 * gives 258.
	 */
	@Override
	public int readInt() {
		checkRemain(4);
		return ((buf[readPos++] << 8 | (0xFF & buf[readPos++])) << 8 | 
			(0xFF & buf[readPos++])) << 8 | (0xFF & buf[readPos++]);
	}

	/**
	 * The first byte is widened to long before shifting so that its bits are not lost past bit 31.
	 */
	@Override
	public long readLong() {
		checkRemain(8);
		return (((((((long) buf[readPos++] << 8 | (0xFF & buf[readPos++])) << 8 |
			(0xFF & buf[readPos++])) << 8 | (0xFF & buf[readPos++])) << 8 |
			(0xFF & buf[readPos++])) << 8 | (0xFF & buf[readPos++])) << 8 | 
			(0xFF & buf[readPos++])) << 8 | (0xFF & buf[readPos++]);
	}

	@Override
	public long readNumber() { return VBufUtil.decodeNumber(this); }

	/**
	 * Reverses writeFloat by reading the raw int bits written by writeInt.
	 */
	@Override
	public float readFloat() { return Float.intBitsToFloat(readInt()); }

	@Override
	public double readDouble() { return Double.longBitsToDouble(readLong()); }
}
