package v.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for UTF-8 codec
 */
public class UTF8Util {
	static final int MIN = 0xD800; // surrogate range: MIN <= x < MAX
	static final int MAX = 0xE000;
	
	/**
	 * Encode string str to UTF-8 format bytes, then write these bytes to out.
	 */
	public static final void encode(String str, OutputStream out) throws IOException {
		char ch;
		char[] strRawValue = StrUtil.getStrRawValue(str);
		final int len = strRawValue.length;
		// Each char becomes 1 to 3 bytes; a surrogate pair consumes two chars and yields 4 bytes.
		for (int i = 0; i < len; i++) {
			if ((ch = strRawValue[i]) < 128) { // 1 byte; U+0000 - U+007F
				out.write(ch);
			}else if (ch < 0x0800) { // 2 bytes; U+0080 - U+07FF
				// U+00E9 becomes C3 A9.
				out.write(0xC0 | (ch>>6)); // 110xxxxx
				out.write(0x80 | (ch & 0x3F)); // 10xxxxxx
			}else if (ch < MIN) { // 3 bytes; U+0800 - U+D7FF
				out.write(0xE0 | (ch>>12)); // 1110xxxx
				out.write(0x80 | ((ch>>6) & 0x3F)); // 10xxxxxx
				out.write(0x80 | (ch & 0x3F)); // 10xxxxxx
			}else if (ch < MAX) { // surrogate pair -> 4 bytes
				// U+1F600 arrives as D83D DE00: (0x03D<<10)|0x200 = 0xF600, plus 0x10000 gives
				// 0x1F600, written as F0 9F 98 80.
				int uc = ((ch&0x3FF)<<10);
				if (++i < len) {
					uc |= (strRawValue[i] & 0x3FF);
				}
				uc += 0x10000;
				out.write(0xF0|uc >> 18); // 11110xxx
				out.write(0x80|(uc>>12&0x3F)); // 10xxxxxx
				out.write(0x80|(uc>>6&0x3F)); // 10xxxxxx
				out.write(0x80|(uc&0x3F)); // 10xxxxxx
			}else { // 3 bytes; U+E000 - U+FFFF
				out.write(0xE0 | (ch>>12)); // 1110xxxx
				out.write(0x80 | (ch>>6&0x3F)); // 10xxxxxx
				out.write(0x80 | (ch&0x3F)); // 10xxxxxx
			}
		}
	}
	
	/**
	 * Decode bytes to string from inp. the size of bytes is len.
	 * @param inp bytes in UTF-8 format
	 * @param len the size of bytes
	 */
	public static final String decode(InputStream inp, int len) throws IOException {
		// Each input byte yields at most one char (4 bytes yield 2), so len chars always suffice.
		char[] strs = new char[len];
		int b;
		int read = 0;
		int strCnt = -1;
		// read grows by the length the lead byte announces, so the loop ends once len bytes are
		// consumed.
		while (read < len) { // Parsing bytes
			if ((b = (0xFF&inp.read())) < 128) { // 1 byte
				strs[++strCnt] = (char) b;
				read++;
			}else if (b < 0xE0) { // 2 bytes
				strs[++strCnt] = (char) ((b&0x1F)<<6 | (0x3F&inp.read()));
				read+=2;
			}else if (b < 0xF0) { // 3 bytes
				strs[++strCnt] = (char) (((b&0xF)<<6 | (0x3F&inp.read())) << 6 | (inp.read() & 0x3F));
				read+=3;
			}else { // 4 bytes -> surrogate pair
				int uc = ((((b&7)<<6 | (0x3F&inp.read())) << 6 | (0x3F&inp.read())) << 6 | (0x3F&inp.read()));
				uc -= 0x10000;
				strs[++strCnt] = (char) (0xD800 | uc >> 10);
				strs[++strCnt] = (char) (0xDC00 | uc & 0x3FF);
				read+=4;
			}
		}
		// strCnt holds the last filled index, so ++strCnt is the char count.
		return new String(strs, 0, ++strCnt);
	}
	
	/**
	 * Decode len bytes from buf beginning at offset off.
	 * @param buf bytes in UTF-8 format
	 */
	public static final String decode(byte[] buf, int off, int len) {
		char[] strs = new char[len];
		int b;
		int strCnt = -1;
		len+=off;
		// off moves past continuation bytes inside each branch and past the lead byte at the
		// bottom.
		while (off < len) {
			if ((b = (0xFF&buf[off])) < 128) { // 1 byte
				strs[++strCnt] = (char)b;
			}else if (b < 0xE0) { // 2 bytes
				strs[++strCnt] = (char) ((b&0x1F)<<6 | (0x3F&buf[++off]));
			}else if (b < 0xF0) { // 3 bytes
				strs[++strCnt] = (char) (((b&0xF)<<6 | (0x3F&buf[++off])) << 6 | (buf[++off] & 0x3F));
			}else { // 4 bytes -> surrogate pair
				int uc = ((((b&7)<<6 | (0x3F&buf[++off])) << 6 | (0x3F&buf[++off])) << 6 | (0x3F&buf[++off]));
				uc -= 0x10000;
				strs[++strCnt] = (char) (0xD800 | uc >> 10);
				strs[++strCnt] = (char) (0xDC00 | uc & 0x3FF);
			}
			off++;
		}
		return new String(strs, 0, ++strCnt);
	}
}
