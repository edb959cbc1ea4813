package com.meltatia.pinpad;

import com.meltatia.OperationResult;

/**
 * Result 1 carries the block; a cancelled entry (2) carries null.
 */
public interface PINPadOperationResult extends OperationResult {
	/** The encrypted PIN block, or null when no PIN was taken. */
	byte[] getPINBlock();
}
