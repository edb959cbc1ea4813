package com.meltatia;

/**
 * Thrown by every device call. The code tells the kind of fault: -1 wrong state, -2 not supported,
 * -3 busy, -4 nothing running, -7 bad argument, -8 timeout, -9 cancelled; a failed driver call
 * carries the driver's own negative result.
 */
public class DeviceException extends Exception {
	/**
	 * Stays 0 when the exception is built from a message alone.
	 */
	private int code;

	public DeviceException(int code) {
		// Gives every code-only exception the same message form.
		this(code, "Device error! Error code = " + code);
	}

	public DeviceException(String message) {
		super(message);
	}

	public DeviceException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
