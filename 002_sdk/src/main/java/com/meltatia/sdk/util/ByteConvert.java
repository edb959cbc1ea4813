package com.meltatia.sdk.util;

import java.util.Arrays;

public class ByteConvert {
	/**
	 * Reads four bytes from offset as an int: high byte first when bigEndian is true, low byte
	 * first otherwise.
	 */
	public static int byte2int4(byte[] data, int offset, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// {0x12, 0x34, 0x56, 0x78} reads as 0x12345678 big-endian and 0x78563412 otherwise.
			int b = data[offset + (bigEndian ? i : 3 - i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	/**
	 * The first length bytes of data.
	 */
	public static byte[] subByteArray(byte[] data, int length) {
		// A length past the end pads with zeros; a negative length throws.
		return Arrays.copyOf(data, length);
	}
}
