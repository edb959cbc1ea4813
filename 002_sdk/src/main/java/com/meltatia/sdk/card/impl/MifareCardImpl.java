/*
 * Marks a card as Mifare, keeping only the ID and reader its parent holds.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.rfcardreader.RFCardReaderDevice;

/**
 * A Mifare card.
 */
public class MifareCardImpl extends CPUOrMifareCardImpl {
	public MifareCardImpl(byte[] cardID, RFCardReaderDevice reader) {
		super(cardID, reader);
	}
}
