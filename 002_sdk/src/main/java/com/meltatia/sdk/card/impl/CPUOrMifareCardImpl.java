package com.meltatia.sdk.card.impl;

import com.meltatia.card.Card;
import com.meltatia.rfcardreader.RFCardReaderDevice;

/**
 * A card whose kind the reader did not tell apart, or a CPU card; the card kinds below extend it.
 */
public class CPUOrMifareCardImpl implements Card {
	private final byte[] cardID;
	/**
	 * Shared with the card kinds below.
	 */
	protected final RFCardReaderDevice reader;

	public CPUOrMifareCardImpl(byte[] cardID, RFCardReaderDevice reader) {
		this.cardID = cardID;
		this.reader = reader;
	}

	@Override
	public byte[] getID() {
		// Returns the array itself, not a copy.
		return cardID;
	}
}
