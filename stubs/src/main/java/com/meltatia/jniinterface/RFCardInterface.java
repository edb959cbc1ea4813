package com.meltatia.jniinterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the contactless card reader's native driver: a plain reader with one field that a
 * run puts a Card into (putCard) and takes it out of (takeCard). A search runs on the driver's own
 * thread and reports through the callback state: when a card is, or comes, in the field, it
 * takes object's monitor, sets notifyEvent (event 0, data: the ID's length, then the ID) and
 * isCallBackCalled, and notifies; event 1 at the timeout, event 3 when searchEnd ends it. A
 * failure returns a negative number.
 */
public class RFCardInterface {
	private static final int EVENT_CARD = 0;
	private static final int EVENT_TIMEOUT = 1;
	private static final int EVENT_END = 3;
	private static final int NO_CARD = -1;
	private static final int WRONG_CARD = -2;
	private static final int NOT_AUTHENTICATED = -3;
	private static final int OUT_OF_RANGE = -4;
	private static final int NOT_A_VALUE_BLOCK = -5;

	public static volatile boolean isCallBackCalled = false;
	public static final Object object = new Object();
	public static volatile NotifyEvent notifyEvent;

	private static final Object field = new Object();
	private static Card card;
	private static Search search;
	private static int verifiedSector = -1;
	private static int valueRegister;

	public static class NotifyEvent {
		public final int eventID;
		public final byte[] eventData;

		NotifyEvent(int eventID, byte[] eventData) {
			this.eventID = eventID;
			this.eventData = eventData;
		}
	}

	/**
	 * A card: native type 0 or 256 is a CPU card that answers the commands given to answer (any
	 * other with 6D00); 4 and 5 an Ultralight of 16 pages of 4 bytes; any other a Mifare card of
	 * 16 sectors of 4 blocks of 16 bytes, each sector behind the key FFFFFFFFFFFF.
	 */
	public static class Card {
		final byte[] id;
		final int type;
		final byte[][] blocks;
		final byte[][] sectorKeys = new byte[16][];
		final Map<String, byte[]> answers = new HashMap<>();
		byte[] atr = {0x3B, 0x00};

		public Card(byte[] id, int type) {
			this.id = id;
			this.type = type;
			boolean ultralight = isUltralight();
			blocks = new byte[ultralight ? 16 : 64][ultralight ? 4 : 16];
			for (int i = 0; i < sectorKeys.length; i++) {
				sectorKeys[i] = new byte[] {-1, -1, -1, -1, -1, -1};
			}
		}

		public Card setATR(byte[] atr) {
			this.atr = atr;
			return this;
		}

		public Card answer(byte[] command, byte[] response) {
			answers.put(Arrays.toString(command), response);
			return this;
		}

		boolean isCPU() {
			return type == 0 || type == 256;
		}

		boolean isUltralight() {
			return type == 4 || type == 5;
		}
	}

	private static class Search extends Thread {
		final int timeout;
		boolean ended = false;

		Search(int timeout) {
			this.timeout = timeout;
		}

		@Override
		public void run() {
			long end = System.currentTimeMillis() + timeout;
			int event;
			byte[] data = null;
			synchronized (field) {
				try {
					long left;
					while (card == null && !ended && (left = end - System.currentTimeMillis()) > 0) {
						field.wait(left);
					}
				} catch (InterruptedException e) {
					ended = true;
				}
				event = ended ? EVENT_END : card != null ? EVENT_CARD : EVENT_TIMEOUT;
				if (event == EVENT_CARD) {
					data = new byte[card.id.length + 1];
					data[0] = (byte) card.id.length;
					System.arraycopy(card.id, 0, data, 1, card.id.length);
				}
				if (search == this) {
					search = null;
				}
			}
			synchronized (object) {
				notifyEvent = new NotifyEvent(event, data);
				if (event == EVENT_CARD) {
					isCallBackCalled = true;
				}
				object.notifyAll();
			}
		}
	}

	/** For a run: puts a card into the field. */
	public static void putCard(Card newCard) {
		synchronized (field) {
			card = newCard;
			verifiedSector = -1;
			field.notifyAll();
		}
	}

	/** For a run: takes the card out of the field. */
	public static void takeCard() {
		synchronized (field) {
			card = null;
		}
		isCallBackCalled = false;
	}

	public static void clear() {
		isCallBackCalled = false;
		notifyEvent = null;
	}

	public static int open() {
		return 0;
	}

	public static int close() {
		return 0;
	}

	public static int searchBegin(int mode, int cardCount, int timeout) {
		synchronized (field) {
			search = new Search(timeout);
			search.start();
		}
		return 0;
	}

	public static int searchEnd() {
		synchronized (field) {
			if (search != null) {
				search.ended = true;
				search = null;
				field.notifyAll();
			}
		}
		return 0;
	}

	public static int queryInfo(int[] moreCard, int[] cardType) {
		synchronized (field) {
			if (card == null) {
				return NO_CARD;
			}
			moreCard[0] = 0;
			cardType[0] = card.type;
			return 0;
		}
	}

	public static int attach(byte[] atr) {
		synchronized (field) {
			if (card == null) {
				return NO_CARD;
			}
			if (!card.isCPU()) {
				return WRONG_CARD;
			}
			return copy(card.atr, atr);
		}
	}

	public static int detach() {
		return 0;
	}

	public static int transmit(byte[] command, int length, byte[] response) {
		synchronized (field) {
			if (card == null) {
				return NO_CARD;
			}
			byte[] answer = card.answers.get(Arrays.toString(Arrays.copyOf(command, length)));
			return copy(answer == null ? new byte[] {0x6D, 0x00} : answer, response);
		}
	}

	public static int transmit_level3(byte[] command, int length, byte[] response, int logLevel) {
		return transmit(command, length, response);
	}

	public static int verify(int sector, int keyType, byte[] password, int length) {
		synchronized (field) {
			if (card == null) {
				return NO_CARD;
			}
			if (card.isCPU() || card.isUltralight()) {
				return WRONG_CARD;
			}
			if (sector >= card.sectorKeys.length) {
				return OUT_OF_RANGE;
			}
			// keyType is ignored here, so one key opens the sector as either key, while a Mifare
			// Classic card keeps a separate key A and key B in each sector.
			boolean match = Arrays.equals(card.sectorKeys[sector], Arrays.copyOf(password, length));
			verifiedSector = match ? sector : -1;
			return match ? 0 : NOT_AUTHENTICATED;
		}
	}

	public static int read(int sector, int blockIndex, byte[] buffer, int length) {
		synchronized (field) {
			int result = checkBlock(sector, blockIndex);
			return result < 0 ? result : copy(block(sector, blockIndex), buffer);
		}
	}

	public static int write(int sector, int blockIndex, byte[] data, int length) {
		synchronized (field) {
			int result = checkBlock(sector, blockIndex);
			if (result < 0) {
				return result;
			}
			byte[] block = block(sector, blockIndex);
			// Writing block 3 changes no key in this stub, while on a Mifare Classic card that
			// block holds the sector's keys and access bits.
			System.arraycopy(data, 0, block, 0, Math.min(length, block.length));
			return 0;
		}
	}

	/**
	 * A value block: the value low byte first, its inverse, the value again, then the user's
	 * address byte, its inverse, the byte, its inverse.
	 */
	public static int writeValue(int sector, int blockIndex, int money, int moneyLength, byte userData) {
		synchronized (field) {
			int result = checkValueBlock(sector, blockIndex, false);
			if (result < 0) {
				return result;
			}
			storeValue(block(sector, blockIndex), money, userData);
			return 0;
		}
	}

	public static int readValue(int sector, int blockIndex, byte[] money, int moneyLength, byte[] userData) {
		synchronized (field) {
			int result = checkValueBlock(sector, blockIndex, true);
			if (result < 0) {
				return result;
			}
			byte[] block = block(sector, blockIndex);
			System.arraycopy(block, 0, money, 0, moneyLength);
			userData[0] = block[12];
			return 0;
		}
	}

	/** Loads the block's value into the card's transfer buffer. */
	public static int restore(int sector, int blockIndex) {
		synchronized (field) {
			int result = checkValueBlock(sector, blockIndex, true);
			if (result < 0) {
				return result;
			}
			valueRegister = valueOf(block(sector, blockIndex));
			return 0;
		}
	}

	public static int increment(int sector, int blockIndex, int amount) {
		synchronized (field) {
			int result = checkValueBlock(sector, blockIndex, true);
			if (result == 0) {
				// Unlike a Mifare Classic card, whose increment puts the block's value plus the
				// amount into the transfer buffer, this stub adds to whatever the buffer already
				// holds, so the block's value only counts after restore.
				valueRegister += amount;
			}
			return result;
		}
	}

	public static int decrement(int sector, int blockIndex, int amount) {
		return increment(sector, blockIndex, -amount);
	}

	/** Writes the transfer buffer back into the block. */
	public static int transfer(int sector, int blockIndex) {
		synchronized (field) {
			int result = checkValueBlock(sector, blockIndex, true);
			if (result < 0) {
				return result;
			}
			byte[] block = block(sector, blockIndex);
			storeValue(block, valueRegister, block[12]);
			return 0;
		}
	}

	private static int checkBlock(int sector, int blockIndex) {
		if (card == null) {
			return NO_CARD;
		}
		if (card.isCPU()) {
			return WRONG_CARD;
		}
		if (card.isUltralight()) {
			return blockIndex < card.blocks.length ? 0 : OUT_OF_RANGE;
		}
		if (blockIndex >= 4 || sector >= card.sectorKeys.length) {
			return OUT_OF_RANGE;
		}
		return sector == verifiedSector ? 0 : NOT_AUTHENTICATED;
	}

	private static int checkValueBlock(int sector, int blockIndex, boolean mustHoldValue) {
		int result = checkBlock(sector, blockIndex);
		if (result == 0 && card.isUltralight()) {
			return WRONG_CARD;
		}
		if (result == 0 && mustHoldValue) {
			byte[] block = block(sector, blockIndex);
			int value = valueOf(block);
			if (value != valueOf(Arrays.copyOfRange(block, 8, 12))
					|| ~value != valueOf(Arrays.copyOfRange(block, 4, 8))) {
				return NOT_A_VALUE_BLOCK;
			}
		}
		return result;
	}

	private static byte[] block(int sector, int blockIndex) {
		return card.blocks[card.isUltralight() ? blockIndex : sector * 4 + blockIndex];
	}

	private static int valueOf(byte[] block) {
		return (block[0] & 0xFF) | (block[1] & 0xFF) << 8 | (block[2] & 0xFF) << 16 | (block[3] & 0xFF) << 24;
	}

	private static void storeValue(byte[] block, int value, byte address) {
		for (int i = 0; i < 4; i++) {
			byte b = (byte) (value >> (8 * i));
			block[i] = b;
			block[4 + i] = (byte) ~b;
			block[8 + i] = b;
			block[12 + i] = i % 2 == 0 ? address : (byte) ~address;
		}
	}

	private static int copy(byte[] from, byte[] to) {
		System.arraycopy(from, 0, to, 0, from.length);
		return from.length;
	}
}
