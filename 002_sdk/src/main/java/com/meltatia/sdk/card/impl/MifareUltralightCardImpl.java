/*
 * Marks a card as Mifare Ultralight, adding nothing to the ID and reader its parent holds.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.rfcardreader.RFCardReaderDevice;

/**
 * A Mifare Ultralight card.
 */
public class MifareUltralightCardImpl extends CPUOrMifareCardImpl {
	public MifareUltralightCardImpl(byte[] cardID, RFCardReaderDevice reader) {
		super(cardID, reader);
	}
}
