package com.aldenor.orpheodroidutils;

public class StringFormat {

	/**
	 * Returns the first run of digits in the string as an int, so "piece 3" and "3 / 9" both give 3.
	 * Signs are not read. Returns -1 when the string is null, holds no digit, or the number does
	 * not fit in an int.
	 */
	public static int getNumberFromString(String str) {
		if (str == null)
			return -1;

		int start = -1;
		int end = str.length();
		for (int i = 0; i < str.length(); i++) {
			boolean digit = str.charAt(i) >= '0' && str.charAt(i) <= '9';
			if (start < 0 && digit) {
				start = i;
			} else if (start >= 0 && !digit) {
				end = i;
				break;
			}
		}
		if (start < 0)
			return -1;

		try {
			return Integer.parseInt(str.substring(start, end));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
