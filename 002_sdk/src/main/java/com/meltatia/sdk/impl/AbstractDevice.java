package com.meltatia.sdk.impl;

import android.util.SparseArray;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.OperationResult;
import com.meltatia.sdk.common.SystemProperties;
import com.meltatia.sdk.util.ErrorCode;

import java.nio.charset.Charset;

/**
 * The open, run and wait state of a device and the checks on it. Each check throws the code that
 * the devices use for that kind of fault: -1 wrong state, -3 busy, -4 nothing running, -7 bad
 * argument.
 */
public abstract class AbstractDevice {
	protected boolean isOpened = false;
	protected boolean isRun = false;
	protected boolean isWaiting = false;
	protected boolean isRunPresent = false;
	protected boolean isRunAbsent = false;
	protected boolean isWaitingPresent = false;
	protected boolean isWaitingAbsent = false;
	protected int currentID = -1;
	/** Hardware error code to its text; a device without such a table leaves it null. */
	protected SparseArray<String> ERROR_HARD_INFOS = null;

	private final Object waitObject = new Object();

	/**
	 * Passes only while the device is closed, so a second open gets -1.
	 */
	protected void checkOpened() throws DeviceException {
		if (isOpened)
			throw new DeviceException(-1);
	}

	/**
	 * Passes only while the device is open, so a second close gets -1.
	 */
	protected void checkNotOpened() throws DeviceException {
		if (!isOpened)
			throw new DeviceException(-1);
	}

	/** Only logical ID 0 is served. */
	protected void checkDefaultID(int logicalID) throws DeviceException {
		if (logicalID != 0)
			throw new DeviceException(-7);
	}

	/**
	 * Passes only when no operation runs; otherwise -3 (busy).
	 */
	protected void checkPending() throws DeviceException {
		if (isRun)
			throw new DeviceException(-3);
	}

	/**
	 * Passes only while an operation runs; otherwise -4.
	 */
	protected void checkNotRun() throws DeviceException {
		if (!isRun)
			throw new DeviceException(-4);
	}

	/**
	 * Passes only while a wait is in progress; otherwise -1.
	 */
	protected void checkNotWaiting() throws DeviceException {
		if (!isWaiting)
			throw new DeviceException(-1);
	}

	protected void checkIntLess0(int value) throws DeviceException {
		if (value < 0)
			throw new DeviceException(-7);
	}

	protected void checkNull(Object object) throws DeviceException {
		if (object == null)
			throw new DeviceException(-7);
	}

	/**
	 * Takes the caller's timeout in milliseconds and returns it in the unit the waits use, which
	 * is milliseconds too.
	 */
	protected int checkAndTransferTimeout(int timeout) throws DeviceException {
		// A negative timeout gives -7. Zero passes.
		checkIntLess0(timeout);
		return timeout;
	}

	/** Inside a wait's body: a timeout already run out ends it as a timeout (-8). */
	protected void checkTimeoutBefore(int timeout) throws DeviceException {
		if (timeout < 0)
			throw new DeviceException(-8);
	}

	/** A DES key: single (8 bytes), double or triple length. */
	protected void checkMasterKeyLength(byte[] key) throws DeviceException {
		// A null key throws NullPointerException, not DeviceException.
		if (key.length != 8 && key.length != 16 && key.length != 24)
			throw new DeviceException(-7);
	}

	protected void throwsExceptionByErrorResult(int result) throws DeviceException {
		String message = "Operation error! Error code = " + result;
		// For result -(0x24 << 16), -result is 0x240000, >>> 16 gives 0x24, and the method returns
		// -0x24. Negating again gives the table key 0x24, so the table holds positive hardware
		// codes.
		int hardErrorCode = -ErrorCode.transfer2HardWareErrorCode(result);
		if (ERROR_HARD_INFOS != null && ERROR_HARD_INFOS.get(hardErrorCode) != null) {
			message += ", " + ERROR_HARD_INFOS.get(hardErrorCode);
		}
		throw new DeviceException(result, message);
	}

	/** The PIN pad's model from the system property wp.pinpad.type (1 unless set). */
	protected int getDeviceType() {
		return Integer.parseInt(SystemProperties.get("wp.pinpad.type", "1"));
	}

	protected int getArryLength(byte[] array) {
		return array == null ? 0 : array.length;
	}

	protected byte[] string2ByteArray(String text) {
		// Text goes out GBK-encoded, so a Chinese character takes two bytes. A null text throws
		// NullPointerException.
		return text.getBytes(Charset.forName("GBK"));
	}

	protected void handleResult(OperationListener listener, OperationResult result) {
		// The flags are cleared before the listener runs, so the listener can start the next
		// operation.
		isRun = false;
		isWaiting = false;
		listener.handleResult(result);
	}

	protected void handlePresentResult(OperationListener listener, OperationResult result) {
		isRunPresent = false;
		isWaitingPresent = false;
		listener.handleResult(result);
	}

	protected void handleAbsentResult(OperationListener listener, OperationResult result) {
		isRunAbsent = false;
		isWaitingAbsent = false;
		listener.handleResult(result);
	}

	protected void notifyForWait() {
		synchronized (waitObject) {
			// Wakes every thread in waitUntilNotifyOrTimeout.
			waitObject.notifyAll();
		}
	}

	protected void waitUntilNotifyOrTimeout(int ms) {
		synchronized (waitObject) {
			try {
				// ms 0 waits with no limit, and a negative ms throws IllegalArgumentException. A
				// notify sent before this wait began is not seen, and a spurious wakeup can end
				// the wait early.
				waitObject.wait(ms);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}
}
