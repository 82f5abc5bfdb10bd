package v.common.helper;

/**
 * helper methods for string
 */
public class StrUtil {
	
	public static final boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
	
	/**
	 * the chars of str
	 */
	public static final char[] getStrRawValue(String str) {
		return str.toCharArray();
	}
}
