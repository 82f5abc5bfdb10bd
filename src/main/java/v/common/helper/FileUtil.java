package v.common.helper;

import java.util.regex.Pattern;

/**
 * helper methods for file
 */
public class FileUtil {
	
	/**
	 * turn a path with '*' (any chars, '/' included) to a regex
	 */
	public static final String starStrToRegex(String str) {
		StringBuilder regex = new StringBuilder(str.length() + 16);
		int start = 0, star;
		while ((star = str.indexOf('*', start)) != -1) {
			if (star > start) {
				regex.append(Pattern.quote(str.substring(start, star)));
			}
			regex.append(".*");
			start = star + 1;
		}
		if (start < str.length()) {
			regex.append(Pattern.quote(str.substring(start)));
		}
		return regex.toString();
	}
}
