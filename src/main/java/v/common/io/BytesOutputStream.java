package v.common.io;

import java.io.ByteArrayOutputStream;

/**
 * output stream in memory
 */
public class BytesOutputStream extends ByteArrayOutputStream {
	
	public BytesOutputStream(int size) {
		super(size);
	}
	
	/**
	 * input stream over the written bytes
	 */
	public BytesInputStream toInput() {
		return new BytesInputStream(buf, 0, count);
	}
}
