/*
 * Exercises the contactless card reader against the in-memory card driver: each test starts with
 * no card on the field and the reader opened, and the reader is closed after it. A test places or
 * removes a card through RFCardInterface, then checks the reader's result codes, the card object
 * it builds and its block, value and APDU calls. Listeners hand their results to a shared queue
 * that next() drains with a timeout, so a test can check a pending listener and a blocking wait
 * together. All test methods use the same reader instance, so state one test leaves behind carries
 * into the next.
 */
package com.meltatia.sdk;

import static com.meltatia.sdk.PINPadDeviceTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meltatia.OperationResult;
import com.meltatia.card.MoneyValue;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.rfcardreader.RFCardReaderDevice;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.card.impl.CPUOrMifareCardImpl;
import com.meltatia.sdk.card.impl.MifareCardImpl;
import com.meltatia.sdk.card.impl.MifareUltralightCardImpl;
import com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RFCardReaderDeviceTest {
	/**
	 * Card UID every presented card carries; the class test checks that the built card reports
	 * these same bytes.
	 */
	private static final byte[] ID = {0x04, 0x12, 0x34, 0x56};
	/**
	 * Six bytes of 0xFF, the sector key that verify accepts in the Mifare tests.
	 */
	private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};

	private final RFCardReaderDevice reader = RFCardReaderDeviceImpl.getInstance();
	/**
	 * Collects listener callbacks; results::add is passed as the listener, so the test thread can
	 * block on next() for them.
	 */
	private final BlockingQueue<OperationResult> results = new LinkedBlockingQueue<>();

	@Before
	public void open() throws Exception {
		// Clears the field first, so a card left by an earlier test cannot satisfy this test's
		// waits.
		RFCardInterface.takeCard();
		reader.open();
	}

	@After
	public void close() throws Exception {
		reader.close();
	}

	/**
	 * Puts a card of the given native type on the field and waits up to 1000 ms; code 1 means it
	 * was found, so every caller gets a card object or fails here.
	 */
	private RFCardReaderOperationResult present(int type) throws Exception {
		RFCardInterface.putCard(new RFCardInterface.Card(ID, type));
		RFCardReaderOperationResult result = reader.waitForCardPresent(1000);
		assertEquals(1, result.getResultCode());
		return result;
	}

	/**
	 * Returns null after 5 seconds with no callback, so the caller fails on getResultCode instead
	 * of hanging.
	 */
	private OperationResult next() throws InterruptedException {
		return results.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void openWithModeAndClose() throws Exception {
		// Mode is 0 after the plain open; a second open on an open reader is expected to give -1,
		// open(1, 0) -7, and open(0, 2) sets mode 2.
		assertEquals(0, reader.getMode());
		assertCode(-1, reader::open);
		reader.close();
		assertCode(-7, () -> reader.open(1, 0));
		reader.open(0, 2);
		assertEquals(2, reader.getMode());
	}

	@Test
	public void cardClassFollowsTheNativeType() throws Exception {
		// Parallel arrays: types[i] is the native card type and classes[i] the card class expected
		// for it, e.g. type 5 gives MifareUltralightCardImpl and both 0 and 256 give
		// CPUOrMifareCardImpl.
		Class<?>[] classes = {CPUOrMifareCardImpl.class, CPUOrMifareCardImpl.class, MifareCardImpl.class,
				MifareUltralightCardImpl.class, MifareCardImpl.class, CPUOrMifareCardImpl.class};
		int[] types = {0, 256, 2, 5, 9, 10};
		for (int i = 0; i < types.length; i++) {
			RFCardReaderOperationResult result = present(types[i]);
			assertSame(classes[i], result.getCard().getClass());
			assertArrayEquals(ID, result.getCard().getID());
		}
	}

	@Test
	public void listenForCardPresentWhenTheCardComesLater() throws Exception {
		// While a present listener is pending, a second listener and a blocking wait are each
		// expected to give -3; only then does the card arrive and reach the first listener.
		reader.listenForCardPresent(results::add, 3000);
		assertCode(-3, () -> reader.listenForCardPresent(results::add, 3000));
		assertCode(-3, () -> reader.waitForCardPresent(3000));
		RFCardInterface.putCard(new RFCardInterface.Card(ID, 1));
		RFCardReaderOperationResult result = (RFCardReaderOperationResult) next();
		assertEquals(1, result.getResultCode());
		assertSame(MifareCardImpl.class, result.getCard().getClass());
	}

	@Test
	public void waitWithNoCardTimesOutAndCancelRequestEndsIt() throws Exception {
		// With no card, a 200 ms wait ends with -4, and cancelRequest with nothing pending also
		// gives -4.
		assertEquals(-4, reader.waitForCardPresent(200).getResultCode());
		assertCode(-4, reader::cancelRequest);
		reader.listenForCardPresent(results::add, 5000);
		// A cancel reaches the wait once its search has begun on the listener's thread.
		Thread.sleep(500);
		reader.cancelRequest();
		// A cancelled listener reports code 2.
		assertEquals(2, next().getResultCode());
	}

	@Test
	public void absentWaitsAndCardStatus() throws Exception {
		// Status is 2 with no card, 1 with a card present, 0 once attached; waitForCardAbsent(0)
		// returns 1 at once with no card and -4 with one still there.
		assertEquals(2, reader.getCardStatus());
		assertEquals(1, reader.waitForCardAbsent(0).getResultCode());
		present(0);
		assertEquals(1, reader.getCardStatus());
		reader.attach();
		assertEquals(0, reader.getCardStatus());
		reader.detach();
		assertEquals(-4, reader.waitForCardAbsent(0).getResultCode());
		// A pending absent listener makes a blocking absent wait give -3; taking the card then
		// gives the listener 1 and status returns to 2.
		reader.listenForCardAbsent(results::add, 5000);
		assertCode(-3, () -> reader.waitForCardAbsent(1000));
		RFCardInterface.takeCard();
		assertEquals(1, next().getResultCode());
		assertEquals(2, reader.getCardStatus());
		present(0);
		// The card is taken from another thread, so a wait begun with the card present must end
		// with 1 once it leaves.
		new Thread(() -> RFCardInterface.takeCard()).start();
		assertEquals(1, reader.waitForCardAbsent(3000).getResultCode());
	}

	@Test
	public void absentWaitDuringAPresentListenerKeepsItsOwnResult() throws Exception {
		reader.listenForCardPresent(results::add, 5000);
		// The sleep lets the listener's search start before the blocking absent wait runs with no
		// card on the field.
		Thread.sleep(500);
		RFCardReaderOperationResult absent = reader.waitForCardAbsent(1000);
		RFCardInterface.putCard(new RFCardInterface.Card(ID, 1));
		RFCardReaderOperationResult found = (RFCardReaderOperationResult) next();
		assertEquals(1, found.getResultCode());
		// The absent wait keeps its own result object with no card; the listener's later result is
		// a different object carrying the card.
		assertNotSame(absent, found);
		assertNull(absent.getCard());
	}

	@Test
	public void cpuCardAttachTransmitDetach() throws Exception {
		byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00};
		byte[] answer = {0x6F, 0x00, (byte) 0x90, 0x00};
		byte[] atr = {0x3B, 0x02, 0x14, 0x50};
		// Native type 0 with an ATR and one scripted reply: the card answers the select APDU with
		// answer.
		RFCardInterface.putCard(new RFCardInterface.Card(ID, 0).setATR(atr).answer(select, answer));
		assertEquals(1, reader.waitForCardPresent(1000).getResultCode());
		// Transmit before attach is expected to give -1; attach returns the ATR, a second attach
		// gives -1, and after detach transmit is refused again.
		assertCode(-1, () -> reader.transmit(select));
		assertArrayEquals(atr, reader.attach());
		assertCode(-1, reader::attach);
		assertArrayEquals(answer, reader.transmit(select));
		assertArrayEquals(answer, reader.transmit_level3(select, 3));
		// The unscripted command 30 04 gets 6D 00 back.
		assertArrayEquals(new byte[] {0x6D, 0x00}, reader.transmitForM0(new byte[] {0x30, 0x04}));
		reader.detach();
		assertCode(-1, () -> reader.transmit(select));
	}

	@Test
	public void closeIsNotLeftWaitingByADetachThatEndsFirst() throws Exception {
		// A detach is running when close looks, and ends before close starts to wait for it.
		Object detachLock = ReflectionHelpers.getField(reader, "detachObject");
		// Marks a detach as running by setting the private flag, then starts close while this
		// thread holds detachObject.
		ReflectionHelpers.setField(reader, "isDetach", true);
		Thread close = new Thread(this::closeQuietly);
		synchronized (detachLock) {
			close.start();
			// Spins until close is stuck on the monitor held here.
			while (close.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			// The detach ends and notifies while close still cannot enter the lock, so no later
			// wait in close can receive this notify.
			ReflectionHelpers.setField(reader, "isDetach", false);
			detachLock.notifyAll();
		}
		close.join(2000);
		// Recorded before the notify below: a close still alive after 2 s is waiting for a detach
		// that has already ended.
		boolean waiting = close.isAlive();
		synchronized (detachLock) {
			// Wakes a close that did get stuck, so the join and the later close can finish either
			// way.
			detachLock.notifyAll();
		}
		close.join();
		// Reopens the reader for the close that runs after the test.
		reader.open();
		assertFalse("close waits for a detach that has ended", waiting);
	}

	private void closeQuietly() {
		try {
			reader.close();
		} catch (Exception e) {
			// Wraps the checked exception so close can run as a Runnable.
			throw new AssertionError(e);
		}
	}

	@Test
	public void mifareVerifyReadAndWriteBlock() throws Exception {
		present(1);
		// Before sector 1 is verified, a block read is expected to give -3, as is verify with a
		// key other than KEY.
		assertCode(-3, () -> reader.readBlock(1, 0));
		assertCode(-3, () -> reader.verify(0, 1, new byte[6]));
		assertTrue(reader.verify(0, 1, KEY));
		// Exactly 16 bytes, one Mifare block.
		byte[] data = "sixteen bytes!!!".getBytes();
		reader.writeBlock(1, 2, data);
		assertArrayEquals(data, reader.readBlock(1, 2));
	}

	@Test
	public void mifareValueBlocks() throws Exception {
		present(1);
		reader.verify(0, 2, KEY);
		// Value block 2/1 starts at 1000 with user byte 7; +250 then -50 leaves 1200 and keeps the
		// user byte.
		reader.writeValue(2, 1, new MoneyValue(new byte[] {7}, 1000));
		assertTrue(reader.increaseValue(2, 1, 250));
		assertTrue(reader.decreaseValue(2, 1, 50));
		MoneyValue value = reader.readValue(2, 1);
		assertEquals(1200, value.getMoney());
		assertEquals(7, value.getUserData()[0]);
		// Block 0 of the sector was never written as a value, and reading it as one is expected to
		// give -5.
		assertCode(-5, () -> reader.readValue(2, 0));
	}

	@Test
	public void ultralightReadUCBlockWrapsPastTheLastPage() throws Exception {
		present(4);
		for (int page = 0; page < 16; page++) {
			// Each of the 16 pages gets its page number as its first byte.
			reader.writeBlock(0, page, new byte[] {(byte) page, 0, 0, 0});
		}
		// readUCBlock returns four 4-byte pages: from page 14 they are 14, 15, then wrapping to 0
		// and 1; from page 1 they are 1 to 4.
		byte[] read = reader.readUCBlock(0, 14);
		assertArrayEquals(new byte[] {14, 15, 0, 1}, new byte[] {read[0], read[4], read[8], read[12]});
		read = reader.readUCBlock(0, 1);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, new byte[] {read[0], read[4], read[8], read[12]});
	}
}
