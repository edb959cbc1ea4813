/*
 * A settable PINPadOperationResult: the code and PIN block are filled by setters and read back
 * through the interface. The block stays null until setPINBlock is called.
 */
package com.meltatia.sdk.pinpad.impl;

import com.meltatia.pinpad.PINPadOperationResult;

public class PINPadOperationResultImpl implements PINPadOperationResult {
	private int resultCode;
	private byte[] pinBlock;

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setPINBlock(byte[] pinBlock) {
		this.pinBlock = pinBlock;
	}

	@Override
	public int getResultCode() {
		return resultCode;
	}

	@Override
	public byte[] getPINBlock() {
		return pinBlock;
	}
}
