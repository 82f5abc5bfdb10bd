package v.common.buf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SingleByteArrayTest {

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
