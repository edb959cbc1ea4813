package com.meltatia;

/**
 * The result of an operation that waits: 1 on success, 2 when cancelled, -4 on timeout, another
 * negative code on failure.
 */
public interface OperationResult {
	/**
	 * 1 is success, 2 cancelled, -4 timeout; any other negative is a failure.
	 */
	int getResultCode();
}
