package v.common.helper;

/**
 * helper methods for number
 */
public class NumberHelper {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	
	/**
	 * n rounded up to a multiple of step
	 */
	public static final int cell(int n, int step) {
		return (n + step - 1) / step * step;
	}
	
	/**
	 * append the 32 bits of v in hex
	 */
	public static final void to32Str(StringBuilder builder, int v) {
		for (int shift = 28; shift >= 0; shift -= 4) {
			builder.append(HEX[(v >>> shift) & 0xF]);
		}
	}
}
