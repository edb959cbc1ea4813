package com.meltatia.jniinterface;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the thermal printer's native driver: a plain printer held in memory. It keeps the
 * bytes it was sent since open, so a run can read the printout, and a run can take its paper
 * out so that printing fails. Calls return a negative number on failure.
 */
public class PrinterInterface {
	public static final int ERROR_NOT_OPENED = -1;
	public static final int ERROR_NO_PAPER = -2;

	private static boolean opened = false;
	private static boolean paperOut = false;
	private static ByteArrayOutputStream printout = new ByteArrayOutputStream();

	public static synchronized int open() {
		opened = true;
		printout = new ByteArrayOutputStream();
		return 0;
	}

	public static synchronized int write(byte[] data, int length) {
		if (!opened) {
			return ERROR_NOT_OPENED;
		}
		if (paperOut) {
			return ERROR_NO_PAPER;
		}
		printout.write(data, 0, length);
		return length;
	}

	public static synchronized int close() {
		opened = false;
		return 0;
	}

	/** For a run: takes the paper out (true) or puts it back (false). */
	public static synchronized void setPaperOut(boolean out) {
		paperOut = out;
	}

	/** For a run: what the printer was sent since it was last opened. */
	public static synchronized byte[] getPrintout() {
		return printout.toByteArray();
	}
}
