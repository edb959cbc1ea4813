package com.meltatia.rfcardreader;

import com.meltatia.OperationResult;
import com.meltatia.card.Card;

/**
 * Check the result code before using the card; the card can be null.
 */
public interface RFCardReaderOperationResult extends OperationResult {
	/** The card found by a present wait, or null. */
	Card getCard();
}
