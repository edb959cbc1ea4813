package com.meltatia.sdk.util;

/**
 * A driver reports a failure as a negative result that carries two codes:
 * result = -((hardware << 16) | software). The software code (low 16 bits) comes from the
 * driver, for example 13 for a PIN length out of bounds or 110 and 202 for a timeout; the
 * hardware code (high bits) comes from the device itself, for example 1 for its cancel key or
 * 0x20 for a missing key. Each is returned negated, and 0 where the result carries none.
 */
public class ErrorCode {
	public static int transfer2SoftWareErrorCode(int result) {
		// For -(0x24 << 16 | 13) = -0x24000D, this gives -13.
		return -((-result) & 0xFFFF);
	}

	public static int transfer2HardWareErrorCode(int result) {
		// The unsigned shift keeps the top bits as the hardware code: -0x24000D gives -0x24.
		return -((-result) >>> 16);
	}
}
