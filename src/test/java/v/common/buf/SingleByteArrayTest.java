/*
 * Checks a byte-array buffer and holds the writeAll and readAll helpers that the other buffer
 * tests run on their own buffers: each value kind round-trips, the buffer grows, marks reset both
 * positions, and wrapped arrays keep their size.
 */
package v.common.buf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SingleByteArrayTest {

	/** writes one of each kind, varint numbers small, negative and large */
	static void writeAll(VBuf<?> buf) {
		buf.writeBoolean(true);
		buf.writeByte(0xFE);
		buf.writeShort(-300);
		buf.writeShort(0xFFF0);
		buf.writeInt(0x12345678);
		buf.writeLong(-1234567890123456789L);
		buf.writeFloat(1.5f);
		buf.writeDouble(-2.25);
		// writeNumber returns the bytes it used: 1 for -1, 2 for 300, and 10 for both long
		// extremes.
		assertEquals(1, buf.writeNumber(-1));
		assertEquals(2, buf.writeNumber(300));
		assertEquals(10, buf.writeNumber(Long.MIN_VALUE));
		assertEquals(10, buf.writeNumber(Long.MAX_VALUE));
		buf.write(new byte[] { 7, 8, 9 });
	}

	/** reads back what writeAll wrote, then reading past the end throws */
	static void readAll(VBuf<?> buf) {
		assertTrue(buf.readBoolean());
		// 0xFE went in as a byte and comes back as 254 only when read unsigned; likewise 0xFFF0
		// below comes back as 65520.
		assertEquals(0xFE, buf.readUnsignedByte());
		assertEquals(-300, buf.readShort());
		assertEquals(0xFFF0, buf.readUnsignedShort());
		assertEquals(0x12345678, buf.readInt());
		assertEquals(-1234567890123456789L, buf.readLong());
		assertEquals(1.5f, buf.readFloat());
		assertEquals(-2.25, buf.readDouble());
		assertEquals(-1, buf.readNumber());
		assertEquals(300, buf.readNumber());
		assertEquals(Long.MIN_VALUE, buf.readNumber());
		assertEquals(Long.MAX_VALUE, buf.readNumber());
		byte[] bytes = new byte[3];
		buf.readFully(bytes);
		assertArrayEquals(new byte[] { 7, 8, 9 }, bytes);
		assertEquals(0, buf.remain());
		assertEquals(-1, buf.read(bytes));
		assertThrows(RuntimeException.class, buf::readByte);
		assertThrows(RuntimeException.class, () -> buf.readFully(bytes));
	}

	@Test
	void readsBackWhatWasWrittenGrowingPastItsCapacity() {
		SingleByteArray buf = new SingleByteArray(4, 4);
		writeAll(buf);
		assertTrue(buf.capacity() >= buf.writePos());
		readAll(buf);
	}

	@Test
	void marksAndResets() {
		SingleByteArray buf = new SingleByteArray(8);
		buf.writeInt(1);
		buf.writeInt(2);
		assertEquals(1, buf.readInt());
		buf.markPos();
		assertEquals(2, buf.readInt());
		buf.writeInt(3);
		buf.resetReadMark();
		assertEquals(2, buf.readInt());
		// Worked positions: the mark holds read 4 and write 8; writing 3 moves the write end to
		// 12; resetMark puts read back to 4 and write back to 8, dropping the 3, so remain is 0
		// after reading 2.
		buf.resetMark();
		assertEquals(2, buf.readInt());
		assertEquals(0, buf.remain());
	}

	@Test
	void aWrappedArrayDoesNotGrow() {
		SingleByteArray buf = new SingleByteArray(new byte[] { 0, 1, 2, 3, 4, 5 }, 2, 3);
		// Offset 2 and length 3 make those three bytes the written content, with no room left to
		// write into.
		assertArrayEquals(new byte[] { 2, 3, 4 }, buf.toArray());
		assertThrows(RuntimeException.class, () -> buf.writeShort(1));
	}

	@Test
	void clearKeepsTheCapacityOfAWrappedArray() {
		SingleByteArray buf = new SingleByteArray(new byte[] { 1, 2, 3, 4 });
		assertEquals(0x01020304, buf.readInt());
		buf.clear();
		buf.writeInt(42);
		assertEquals(42, buf.readInt());
		assertEquals(4, buf.capacity());
	}
}
