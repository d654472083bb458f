package com.zaldavan.common.util;

public class StringUtil {
	/** True when the string is neither null nor empty. */
	public static boolean hasValue(String string) {
		return null != string && string.length() > 0;
	}

	public static boolean isValidInteger(String string) {
		try {
			Integer.parseInt(string);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The string's integer value, 0 when it is not an integer. */
	public static int getInteger(String string) {
		return isValidInteger(string) ? Integer.parseInt(string) : 0;
	}
}
