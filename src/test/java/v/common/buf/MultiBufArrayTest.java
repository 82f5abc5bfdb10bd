/*
 * Checks a buffer made of several blocks: data written across block edges reads back, it can be
 * handed out as ByteBuffers, and marks work across blocks.
 */
package v.common.buf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;

class MultiBufArrayTest {

	@Test
	void writesAcrossBlocksReadBackAndAreHandedAsBuffers() {
		MultiBufArray buf = new MultiBufArray(false, 5, 3);
		SingleByteArrayTest.writeAll(buf);
		// More than one block in use shows the writes really crossed block edges.
		assertTrue(buf.buf().length() > 1);
		SingleByteArrayTest.readAll(buf);

		MultiBufArray blocks = new MultiBufArray(true, 4);
		blocks.write("0123456789".getBytes());
		assertEquals('0', blocks.readByte());
		StringBuilder flipped = new StringBuilder();
		int count = 0;
		for (Enumeration<ByteBuffer> en = blocks.enumrationFlip(); en.hasMoreElements(); count++) {
			ByteBuffer b = en.nextElement();
			while (b.hasRemaining()) flipped.append((char) b.get());
		}
		// After '0' is read, nine bytes remain; the test expects them in three buffers, and
		// neither the enumeration nor toString consumes them.
		assertEquals("123456789", flipped.toString());
		assertEquals(3, count);
		assertEquals("123456789", blocks.toString("UTF-8"));
		assertEquals(9, blocks.remain());
	}

	@Test
	void marksAndResetsAcrossBlocks() {
		MultiBufArray buf = new MultiBufArray(false, 3, 3);
		buf.writeShort(1);
		buf.writeLong(2);
		assertEquals(1, buf.readShort());
		buf.markPos();
		assertEquals(2, buf.readLong());
		buf.writeInt(3);
		buf.resetReadMark();
		assertEquals(2, buf.readLong());
		buf.resetMark();
		assertEquals(2, buf.readLong());
		assertEquals(0, buf.remain());
	}
}
