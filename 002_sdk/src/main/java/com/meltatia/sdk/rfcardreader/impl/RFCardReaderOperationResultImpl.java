/*
 * A settable RFCardReaderOperationResult: the code and card are filled by setters and read back
 * through the interface. The card stays null until setCard is called.
 */
package com.meltatia.sdk.rfcardreader.impl;

import com.meltatia.card.Card;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;

public class RFCardReaderOperationResultImpl implements RFCardReaderOperationResult {
	private int resultCode;
	private Card card;

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	@Override
	public int getResultCode() {
		return resultCode;
	}

	@Override
	public Card getCard() {
		return card;
	}
}
