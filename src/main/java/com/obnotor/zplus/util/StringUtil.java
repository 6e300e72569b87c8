package com.obnotor.zplus.util;

public class StringUtil {

	/**
	 * The number in decimal, left-padded with zeros to at least the given digits: (7, 2) gives "07".
	 */
	public static String intToString(int number, int digits) {
		return String.format("%0" + digits + "d", number);
	}
}
