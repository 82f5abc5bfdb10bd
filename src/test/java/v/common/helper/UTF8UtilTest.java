/*
 * Checks UTF8Util against the JDK's UTF-8 encoder for one-, two-, three- and four-byte characters,
 * the last from a surrogate pair.
 */
package v.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UTF8UtilTest {

	@Test
	void encodesAndDecodesAsciiCjkAndASurrogatePair() throws Exception {
		String str = "a\u00e9\u4e2d\ud83d\ude00z";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UTF8Util.encode(str, out);
		byte[] bytes = out.toByteArray();
		assertArrayEquals(str.getBytes(StandardCharsets.UTF_8), bytes);
		assertEquals(str, UTF8Util.decode(new ByteArrayInputStream(bytes), bytes.length));

		// One spare byte on each side checks that decode honours the offset and length.
		byte[] framed = new byte[bytes.length + 2];
		System.arraycopy(bytes, 0, framed, 1, bytes.length);
		assertEquals(str, UTF8Util.decode(framed, 1, bytes.length));
	}
}
