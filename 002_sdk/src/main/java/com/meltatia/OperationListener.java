package com.meltatia;

/**
 * Receives the result of a listenFor… call, on the thread that did the work.
 */
public interface OperationListener {
	/**
	 * The device clears its run and wait flags first, so a new call may start from here.
	 */
	void handleResult(OperationResult result);
}
