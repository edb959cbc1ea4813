/*
 * Runs the walk-through: a PIN pad session, then a Mifare card session, each opened, used and
 * closed, printing results instead of asserting them. The pad part loads master key 1, sends a PIN
 * key encrypted under it, then encrypts, computes and verifies a MAC and builds a PIN block with
 * that user key; the reader part finds a card, authenticates sector 1 and writes, reads and adds
 * to its blocks.
 */
package com.meltatia.sdk;

import com.meltatia.card.MoneyValue;
import com.meltatia.jniinterface.PINPadInterface;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.pinpad.KeyInfo;
import com.meltatia.pinpad.extend.PINPadExtendDevice;
import com.meltatia.rfcardreader.RFCardReaderDevice;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl;
import com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The README's example: the PIN pad, then a Mifare card in the card reader. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
	/**
	 * Two upper-case hex digits per byte, e.g. {0x1A, -1} gives 1AFF; an empty array gives an
	 * empty string.
	 */
	private static String hex(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			text.append(String.format("%02X", b));
		}
		return text.toString();
	}

	@Test
	public void pinPadAndCardReader() throws Exception {
		// The cast throws ClassCastException if the instance does not implement
		// PINPadExtendDevice.
		PINPadExtendDevice pad = (PINPadExtendDevice) PINPadDeviceImpl.getInstance();
		pad.open();
		pad.showText(0, "Welcome");
		System.out.println("PIN pad " + pad.getSN() + " shows: " + new String(PINPadInterface.getLine(0)));
		byte[] masterKey = "0123456789abcdef".getBytes();
		// Old and new key are the same bytes; the in-memory driver checks the old key only when
		// master key 1 already exists, so this succeeds on a fresh pad and on a rerun.
		pad.updateMasterKey(1, masterKey, masterKey);
		// The PIN key goes to the pad encrypted under master key 1, which key type 1 selects.
		byte[] cipherPINKey = pad.encryptData(new KeyInfo(1, 0, 1, 4), "PIN key 16 bytes".getBytes());
		pad.updateUserKey(1, 0, cipherPINKey);
		KeyInfo pinKey = new KeyInfo(2, 1, 0, 4);
		// Exactly 8 bytes, since the driver rejects data that is not whole 8-byte blocks.
		byte[] plain = "8 bytes!".getBytes();
		System.out.println("encrypted: " + hex(pad.encryptData(pinKey, plain)));
		byte[] message = "amount=12.50;terminal=01".getBytes();
		byte[] mac = pad.calculateMac(pinKey, 2, message);
		System.out.println("MAC: " + hex(mac) + ", verified: " + pad.verifyResponseMac(pinKey, message, 2, mac, 0));
		// The PIN is keyed in before the wait, so waitForPinBlock takes it from the queue at once;
		// 4 digits fit the default 4 to 12 length.
		PINPadInterface.keyIn("4321");
		System.out.println("PIN block: " + hex(pad.waitForPinBlock(pinKey, "6225880123456789", false, 5000).getPINBlock()));
		pad.close();

		RFCardReaderDevice reader = RFCardReaderDeviceImpl.getInstance();
		reader.open();
		// Native type 1 gives a Mifare card, whose sector 1 is verified with six 0xFF bytes before
		// its blocks are used.
		RFCardInterface.putCard(new RFCardInterface.Card(new byte[] {0x1A, 0x2B, 0x3C, 0x4D}, 1));
		RFCardReaderOperationResult present = reader.waitForCardPresent(5000);
		System.out.println("card: result " + present.getResultCode() + ", "
				+ present.getCard().getClass().getSimpleName() + " " + hex(present.getCard().getID()));
		reader.verify(0, 1, new byte[] {-1, -1, -1, -1, -1, -1});
		reader.writeBlock(1, 0, "Loyalty card 001".getBytes());
		System.out.println("block 1/0: " + new String(reader.readBlock(1, 0)));
		// Block 1 becomes a value block of 500, raised by 120, so 620 is printed.
		reader.writeValue(1, 1, new MoneyValue(new byte[] {1}, 500));
		reader.increaseValue(1, 1, 120);
		System.out.println("value block 1/1: " + reader.readValue(1, 1).getMoney());
		reader.close();
	}
}
