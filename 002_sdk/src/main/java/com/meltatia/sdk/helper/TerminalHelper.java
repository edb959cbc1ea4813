package com.meltatia.sdk.helper;

import com.meltatia.sdk.common.SystemProperties;

public class TerminalHelper {
	/**
	 * The terminal's model from the system property wp.terminal.type (1 unless set); types 0 and 3
	 * use an external PIN pad.
	 */
	public static int getTerminalType() {
		// A property that is not a number throws NumberFormatException.
		return Integer.parseInt(SystemProperties.get("wp.terminal.type", "1"));
	}
}
