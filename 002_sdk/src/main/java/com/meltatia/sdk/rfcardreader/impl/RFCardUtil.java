package com.meltatia.sdk.rfcardreader.impl;

import java.util.Arrays;

public class RFCardUtil {
	/**
	 * The driver's search event data holds the ID's length in its first byte, then the ID. Null
	 * when there is no ID.
	 */
	public static byte[] getCardID(byte[] eventData) {
		if (eventData == null || eventData.length < 2) {
			return null;
		}
		int length = eventData[0] & 0xFF;
		// {4, a, b, c, d} gives the 4-byte ID a b c d, and bytes after the ID are ignored. A
		// length byte of 5 with only 4 bytes after it gives null.
		if (length == 0 || length > eventData.length - 1) {
			return null;
		}
		return Arrays.copyOfRange(eventData, 1, 1 + length);
	}
}
