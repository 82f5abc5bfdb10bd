package v.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * helper methods for IO
 */
public class IOHelper {
	
	/**
	 * read stream inp and write result to out
	 */
	public static final void rw(InputStream inp, OutputStream out) throws IOException {
		// Copies until end of stream in 1024-byte chunks; neither stream is closed or flushed
		// here.
		int read = 0;
		byte[] buf = new byte[1024];
		while ((read = inp.read(buf)) != -1) {
			out.write(buf, 0, read);
		}
	}
	
	/**
	 * read reader inp and write result to writer
	 */
	public static final void rw(Reader inp, Writer writer) throws IOException {
		int read = 0;
		char[] buf = new char[1024];
		while ((read = inp.read(buf)) != -1) {
			writer.write(buf, 0, read);
		}
	}
	
	/**
	 * read stream inp and write result to out.
	 * after finished operation, then inp and out closed.
	 */
	public static final void rwWithClose(InputStream inp, OutputStream out) throws IOException {
		try {
			rw(inp, out);
		} finally {
			// The nested finally closes out even when closing inp throws; an exception from a
			// close replaces one thrown by rw.
			try {
				inp.close();
			} finally {
				out.close();
			}
		}
	}
	
	/**
	 * read reader inp and write result to writer
	 * after finished operation, then inp and writer closed.
	 */
	public static final void rwWithClose(Reader inp, Writer writer) throws IOException {
		// Same order as the stream version: inp is closed first, then writer regardless.
		try {
			rw(inp, writer);
		} finally {
			try {
				inp.close();
			} finally {
				writer.close();
			}
		}
	}
}
