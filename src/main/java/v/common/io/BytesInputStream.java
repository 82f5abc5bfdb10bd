/*
 * Reads length bytes of an existing array from offset on, as a ByteArrayInputStream does.
 */
package v.common.io;

import java.io.ByteArrayInputStream;

/**
 * input stream over bytes
 */
public class BytesInputStream extends ByteArrayInputStream {
	
	public BytesInputStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}
}
