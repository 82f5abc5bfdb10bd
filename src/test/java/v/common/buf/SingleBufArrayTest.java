/*
 * Checks a buffer over a heap or direct ByteBuffer: it grows past its start capacity, keeps the
 * kind of buffer, wraps read-only buffers, and reads without consuming in toString.
 */
package v.common.buf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class SingleBufArrayTest {

	@Test
	void readsBackWhatWasWrittenOnHeapAndDirectBuffersGrowingPastTheirCapacity() {
		for (boolean direct : new boolean[] { false, true }) {
			SingleBufArray buf = new SingleBufArray(direct, 4, 4);
			SingleByteArrayTest.writeAll(buf);
			assertEquals(direct, buf.buf().isDirect());
			assertTrue(buf.capacity() >= buf.writePos());
			SingleByteArrayTest.readAll(buf);
		}
	}

	@Test
	void aReadOnlyBufferIsReadAndRefusesWrites() {
		SingleBufArray buf = new SingleBufArray(ByteBuffer.wrap(new byte[] { 0, 0, 1, 2 }).asReadOnlyBuffer());
		// The bytes 0,0,1,2 read big-endian as 1*256 + 2 = 258.
		assertEquals(258, buf.readInt());
		assertThrows(RuntimeException.class, () -> buf.writeByte(1));
	}

	@Test
	void toStringLeavesTheReadPositionAlone() {
		SingleBufArray buf = new SingleBufArray(false, 4, 4);
		buf.write("hello".getBytes());
		assertEquals("hello", buf.toString("UTF-8"));
		assertEquals("hello", buf.toString("UTF-8"));
		// Two toString calls, and all five bytes are still unread.
		assertEquals(5, buf.remain());
	}
}
