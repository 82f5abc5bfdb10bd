package v.common.buf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SingleBufArrayTest {

	@Test
	void toStringLeavesTheReadPositionAlone() {
		SingleBufArray buf = new SingleBufArray(false, 4, 4);
		buf.write("hello".getBytes());
		assertEquals("hello", buf.toString("UTF-8"));
		assertEquals("hello", buf.toString("UTF-8"));
		assertEquals(5, buf.remain());
	}
}
