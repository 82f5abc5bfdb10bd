/*
 * Checks that rwWithClose copies a byte stream and a char stream in full and then closes the
 * source and the target of each.
 */
package v.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IOHelperTest {

	@Test
	void copiesBytesAndCharsAndClosesBothEnds() throws Exception {
		// 3000 bytes with the last 2000 set to 7, so the copy is checked on more than zeros.
		byte[] data = new byte[3000];
		Arrays.fill(data, 1000, 3000, (byte) 7);
		// Slots in order: input stream, output stream, reader, writer; each close override sets
		// its own slot.
		boolean[] closed = new boolean[4];
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed[1] = true;
			}
		};
		IOHelper.rwWithClose(new ByteArrayInputStream(data) {
			@Override
			public void close() {
				closed[0] = true;
			}
		}, out);
		assertArrayEquals(data, out.toByteArray());

		char[] chars = new char[2500];
		Arrays.fill(chars, 'x');
		StringWriter writer = new StringWriter() {
			@Override
			public void close() {
				closed[3] = true;
			}
		};
		IOHelper.rwWithClose(new StringReader(new String(chars)) {
			@Override
			public void close() {
				closed[2] = true;
			}
		}, writer);
		assertEquals(new String(chars), writer.toString());
		assertArrayEquals(new boolean[] { true, true, true, true }, closed);
	}
}
