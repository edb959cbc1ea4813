/*
 * Drives a contactless card reader through the native RFCardInterface, as one shared instance.
 * open and close set and clear isOpened, and most other calls pass it through the inherited guards
 * first. A wait for a card clears the native state, starts a native search, then blocks on
 * RFCardInterface.object until the native side posts notifyEvent. The card found is typed by
 * queryInfo and wrapped in a card object that holds this reader. The flag fields are shared
 * between caller and listener threads, and the private check methods use them to reject
 * overlapping or out-of-order calls. Negative native results become exceptions, while the wait
 * bodies turn failures into result codes.
 */
package com.meltatia.sdk.rfcardreader.impl;

import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.card.Card;
import com.meltatia.card.MoneyValue;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.rfcardreader.RFCardReaderDevice;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.card.impl.CPUOrMifareCardImpl;
import com.meltatia.sdk.card.impl.MifareCardImpl;
import com.meltatia.sdk.card.impl.MifareUltralightCardImpl;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;

public class RFCardReaderDeviceImpl extends AbstractDevice implements RFCardReaderDevice {
	/**
	 * Built eagerly when the class loads, so getInstance hands every caller the same reader and
	 * the same flag state.
	 */
	private static RFCardReaderDevice instance = new RFCardReaderDeviceImpl();

	protected RFCardReaderDeviceImpl() {
	}

	public static RFCardReaderDevice getInstance() {
		return instance;
	}

	/**
	 * Byte length of the money part of a value block, used by both writeValue and readValue.
	 */
	private int moneyValueLength = 4;

	private static final int DEFAULT_MODE = 0;
	private static final int CPU_CARD = 1;
	private static final int MIFARE_CARD = 2;
	private static final int MIFARE_ULTRALIGHT_CARD = 3;
	private static final int UNKNOWN_CARD = -255;

	/**
	 * Returned by queryInfo when the native layer reports more than one card in the field; getCard
	 * then falls through to its default case.
	 */
	private int errMultiCard = -1;

	/**
	 * Stays -1 until open succeeds; searchBegin passes it on as the native search mode.
	 */
	private int currentMode = -1;
	private boolean isConnected = false;
	/**
	 * Monitor that close waits on while a detach is still inside the native call; isDetach is its
	 * condition.
	 */
	Object detachObject = new Object();
	boolean isDetach = false;

	public void open() throws DeviceException {
		open(0, DEFAULT_MODE);
	}

	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<rfcard close");
		checkNotOpened();
		Log.d("DEBUG", "isWaitingPresent = " + isWaitingPresent);
		// A pending wait is cancelled before any state is reset, so a blocked wait body does not
		// go on running against a closed device.
		if (isWaitingPresent || isWaitingAbsent) {
			cancelRequest();
		}

		// If detach is still inside its native call, close blocks until notifyDetach runs and only
		// then closes the native side.
		if (isDetach) {
			waitForDetach();
		}

		// All wait and connection flags are cleared before the native close, so a later open
		// starts with no wait marked as running.
		isConnected = false;
		isDetach = false;
		isWaitingAbsent = false;
		isWaitingPresent = false;
		isRunAbsent = false;
		isRunPresent = false;

		isOpened = false;

		searchEnd();
		int result = RFCardInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("rfcard close>>>>>>");
	}

	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<rfcard cancelRequest");
		// Needs an open device, at least one wait marked as running and at least one marked as
		// waiting; otherwise the guards throw -1 or -4.
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();

		//cancel wait;
		searchEnd();
	
		// The absent loop checks isWaitingAbsent on every pass, so clearing it makes that loop
		// throw -1, which the body reports as result code -3.
		isWaitingAbsent = false;
		notifyForWait();
		Debug.debug("rfcard cancelRequest>>>>>>");
	}

	public synchronized void open(int logicalID, int mode) throws DeviceException {
		Debug.debug("<<<<<rfcard open：" + logicalID + "|mode:" + mode);
		checkOpened();
		// The guards run before any native call, so a rejected ID or a negative mode leaves both
		// the native side and isOpened unchanged.
		checkDefaultID(logicalID);
		checkIntLess0(mode);

		// Native state is cleared before opening, so a leftover callback flag or event cannot be
		// taken for a new card.
		RFCardInterface.clear();
		int result = RFCardInterface.open();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			currentMode = mode;
			currentID = logicalID;
		}

		Debug.debug("rfcard open>>>>>>");
	}

	public int getMode() throws DeviceException {
		checkNotOpened();
		checkPending();
		return currentMode;
	}

	public void setSpeed(int mode) throws DeviceException {
		// Setting or reading the speed is not supported; both methods throw code -2 on every call.
		throw new DeviceException(-2);
	}

	public int getSpeed() throws DeviceException {
		throw new DeviceException(-2);
	}

	public synchronized void listenForCardPresent(OperationListener listener, int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard listenForCardPresent");
		checkNotOpened();
		// Only rejects a second present-listen; an absent wait may already be running, whereas
		// waitForCardPresent rejects both kinds.
		checkPresentPending();
		checkNull(listener);

		timeout = checkAndTransferTimeout(timeout);
		// Both flags are set before the thread starts, so a second call that arrives at once is
		// rejected by checkPresentPending.
		isRunPresent = true;
		isWaitingPresent = true;

		new WaitForCardPresentThread(listener, timeout).start();
		Debug.debug("rfcard listenForCardPresent>>>>>>");
	}

	public RFCardReaderOperationResult waitForCardPresent(int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard waitForCardPresent");
		// Only the checks and the flag setting hold the reader lock; the blocking body runs
		// outside it, so the synchronized close and listen calls can still get in.
		synchronized (this) {
			checkNotOpened();
			checkPending();
			timeout = checkAndTransferTimeout(timeout);

			isRunPresent = true;
			isWaitingPresent = true;
		}

		RFCardReaderOperationResult operationResult = waitForCardPresentBody(timeout);
		// The flags are cleared after the body returns with either a card or a failure code,
		// because the body never throws.
		isWaitingPresent = false;
		isRunPresent = false;
		Debug.debug("rfcard waitForCardPresent>>>>>>");

		// Each wait body makes and returns its own result, so a wait running on another thread
		// cannot replace it.
		return operationResult;
	}

	public synchronized void listenForCardAbsent(OperationListener listener, int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard listenForCardAbsent");
		checkNotOpened();
		// Only a running absent wait is refused here, so a present wait may run alongside.
		checkAbsentPending();
		checkNull(listener);

		timeout = checkAndTransferTimeout(timeout);
		isRunAbsent = true;
		isWaitingAbsent = true;

		new WaitForCardAbsentThread(listener, timeout).start();
		Debug.debug("rfcard listenForCardAbsent>>>>>>");
	}

	public RFCardReaderOperationResult waitForCardAbsent(int timeout) throws DeviceException, IllegalArgumentException {
		Debug.debug("<<<<<rfcard waitForCardAbsent");
		synchronized (this) {
			checkNotOpened();
			// Like waitForCardPresent, the lock covers only the checks and the flags, not the
			// blocking wait.
			checkAbsentPending();
			timeout = checkAndTransferTimeout(timeout);

			isRunAbsent = true;
			isWaitingAbsent = true;
		}

		RFCardReaderOperationResult operationResult = waitForCardAbsentBody(timeout);
		isWaitingAbsent = false;
		isRunAbsent = false;
		Debug.debug("rfcard waitForCardAbsent>>>>>>");
		return operationResult;
	}

	public byte[] attach() throws DeviceException {
		Debug.debug("<<<<<rfcard attach");
		checkNotOpened();

		synchronized (this) {
			// Rejects a second attach while a card is still connected; the native call itself runs
			// outside the lock.
			checkConnected();
		}

		// The native call returns the ATR length, and the 255-byte buffer is cut down to that many
		// bytes.
		byte[] arryATR = new byte[255];
		int result = RFCardInterface.attach(arryATR);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isConnected = true;
			arryATR = ByteConvert.subByteArray(arryATR, result);
		}
		Debug.debug("rfcard attach>>>>>>");
		return arryATR;
	}

	public void detach() throws DeviceException {
		Debug.debug("<<<<<rfcard detach");

		checkNotOpened();
		// A detach without a prior attach throws -1 here, before any native call.
		checkNotConnected();
		// isConnected is cleared before the native detach, so transmit is refused as soon as
		// detach begins.
		isConnected = false;
		checkDetach();
		// Marks the detach as running so that close waits for it; notifyDetach wakes close once
		// the flag is false again.
		isDetach = true;
		int result = RFCardInterface.detach();
		isDetach = false;
		// close is woken even when the native detach failed, and the error is thrown only after
		// that.
		notifyDetach();

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("rfcard detach>>>>>>");
	}

	/**
	 * Needs an attached card; the reply buffer holds 512 bytes and is cut to the length the native
	 * call returns.
	 */
	public byte[] transmit(byte[] pAPDUCommand) throws DeviceException {
		Debug.debug("<<<<<rfcard transmit");
		checkNotOpened();
		checkNotConnected();
		checkNull(pAPDUCommand);

		byte[] arryAPDUResponse = new byte[512];
		int result = RFCardInterface.transmit(pAPDUCommand, pAPDUCommand.length, arryAPDUResponse);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryAPDUResponse = ByteConvert.subByteArray(arryAPDUResponse, result);
		}
		Debug.debug("rfcard transmit>>>>>>");
		return arryAPDUResponse;
	}
	

	/**
	 * Unlike transmit, this needs no attached card; iLogLevel is passed straight through to the
	 * native layer.
	 */
	public byte[] transmit_level3(byte[] pAPDUCommand, int iLogLevel) throws DeviceException {
		Debug.debug("<<<<<rfcard transmit_level3");
		checkNotOpened();
		checkNull(pAPDUCommand);

		byte[] arryAPDUResponse = new byte[512];
		int result = RFCardInterface.transmit_level3(pAPDUCommand, pAPDUCommand.length, arryAPDUResponse, iLogLevel);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryAPDUResponse = ByteConvert.subByteArray(arryAPDUResponse, result);
		}
		Debug.debug("rfcard transmit_level3>>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * Calls the same native transmit as transmit but skips the connection check, so it can run
	 * without attach.
	 */
	public byte[] transmitForM0(byte[] pAPDUCommand) throws DeviceException {
		Debug.debug("<<<<<rfcard transmitForM0");
		checkNotOpened();
		checkNull(pAPDUCommand);

		byte[] arryAPDUResponse = new byte[512];
		int result = RFCardInterface.transmit(pAPDUCommand, pAPDUCommand.length, arryAPDUResponse);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryAPDUResponse = ByteConvert.subByteArray(arryAPDUResponse, result);
		}
		Debug.debug("rfcard transmitForM0>>>>>>");
		return arryAPDUResponse;

	}

	/**
	 * Returns true or throws: a negative native result becomes an exception, so false is never
	 * returned. The native call takes the sector before the key type.
	 */
	public boolean verify(int nKey, int nSector, byte[] pPassword) throws DeviceException {
		Debug.debug("<<<<<rfcard verify");
		checkNotOpened();
		checkIntLess0(nSector);
		checkNull(pPassword);
		boolean verifyResult = false;
		int result = RFCardInterface.verify(nSector, nKey, pPassword, pPassword.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			verifyResult = true;
		}
		Debug.debug("rfcard verify>>>>>>");
		return verifyResult;
	}

	public byte[] readBlock(int nSector, int nBlock) throws DeviceException {
		Debug.debug("<<<<<rfcard readBlock");
		checkNotOpened();
		checkIntLess0(nSector);
		checkIntLess0(nBlock);
		// 64 bytes are offered to the native read and the result is cut to the count it returns.
		byte[] pDataBuffer = new byte[64];

		// result = length read
		int result = RFCardInterface.read(nSector, nBlock, pDataBuffer, pDataBuffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			pDataBuffer = ByteConvert.subByteArray(pDataBuffer, result);
		}
		Debug.debug("rfcard readBlock>>>>>>");
		return pDataBuffer;
	}

	// UltraLight
	public byte[] readBlockOfUltralightCard(int nSector, int nBlock) throws DeviceException {
		// Runs no open or argument checks of its own; readUCBlock runs them before calling it.
		Debug.debug("<<<<<rfcard readBlockOfUltralightCard");

		byte[] pDataBuffer = new byte[64];

		// result = length read
		int result = RFCardInterface.read(nSector, nBlock, pDataBuffer, pDataBuffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			pDataBuffer = ByteConvert.subByteArray(pDataBuffer, result);
		}
		Debug.debug("rfcard readBlockOfUltralightCard>>>>>>");
		return pDataBuffer;
	}

	public byte[] readUCBlock(int nSector, int nBlock) throws DeviceException {
		Debug.debug("<<<<<rfcard readUCBlock");
		checkNotOpened();
		checkIntLess0(nSector);
		checkIntLess0(nBlock);

		byte[] pDataBuffer = null;
		byte[] pDataBuffer0 = null;
		byte[] pDataBuffer1 = null;
		byte[] pDataBuffer2 = null;
		byte[] pDataBuffer3 = null;
		// Four blocks are read one after another and joined. If a later read fails, nBlock is
		// shifted so that the retry reads block 0: starting at block 14, a failure at 15 retries
		// block 0, and the next two reads are blocks 1 and 2. A retry that fails again throws to
		// the caller.
		pDataBuffer0 = readBlockOfUltralightCard(nSector, nBlock);
		try {
			pDataBuffer1 = readBlockOfUltralightCard(nSector, nBlock + 1);
		} catch (DeviceException e) {
			nBlock = -1;
			pDataBuffer1 = readBlockOfUltralightCard(nSector, nBlock + 1);
		}
		try {
			pDataBuffer2 = readBlockOfUltralightCard(nSector, nBlock + 2);
		} catch (DeviceException e) {
			nBlock = -2;
			pDataBuffer2 = readBlockOfUltralightCard(nSector, nBlock + 2);
		}
		try {
			pDataBuffer3 = readBlockOfUltralightCard(nSector, nBlock + 3);
		} catch (DeviceException e) {
			nBlock = -3;
			pDataBuffer3 = readBlockOfUltralightCard(nSector, nBlock + 3);
		}

		// The pieces are joined in read order, so the result holds the four blocks' bytes back to
		// back.
		pDataBuffer = combine(pDataBuffer0 , pDataBuffer1 , pDataBuffer2 , pDataBuffer3);
		Debug.debug("rfcard readUCBlock>>>>>>");
		return pDataBuffer;

	}

	public void writeBlock(int nSector, int nBlock, byte[] pDataBuffer) throws DeviceException {
		checkNotOpened();
		checkIntLess0(nSector);
		checkIntLess0(nBlock);
		checkNull(pDataBuffer);

		// The whole buffer is passed with its own length; no block size is checked here.
		int result = RFCardInterface.write(nSector, nBlock, pDataBuffer, pDataBuffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	public boolean increaseValue(int nSector, int nBlock, int nNumber) throws DeviceException {
		checkNotOpened();
		checkIntLess0(nSector);
		checkIntLess0(nBlock);
		// A negative amount is rejected, so a decrease has to go through decreaseValue.
		checkIntLess0(nNumber);

		boolean increaseResult = false;
		// Follows the MIFARE Classic value sequence: restore loads the block into the card's
		// transfer buffer, increment changes it, and transfer writes it back. A failure at any
		// step throws, and the steps after it are skipped.
		restore(nSector, nBlock);
		increaseResult = increment(nSector, nBlock, nNumber);
		transfer(nSector, nBlock);

		return increaseResult;
	}

	public boolean decreaseValue(int nSector, int nBlock, int nNumber) throws DeviceException {
		checkNotOpened();
		checkIntLess0(nSector);
		checkIntLess0(nBlock);
		checkIntLess0(nNumber);
		
		boolean decreaseResult = false;

		// The same restore, change and transfer order as increaseValue, with decrement in the
		// middle; true is returned only when the native decrement succeeds.
		restore(nSector, nBlock);
		decreaseResult = decrement(nSector, nBlock, nNumber);
		transfer(nSector, nBlock);

		return decreaseResult;
	}

	public void writeValue(int nSector, int nBlock, MoneyValue moneyValue) throws DeviceException {
		Debug.debug("<<<<<rfcard writeValue");
		checkNotOpened();
		checkIntLess0(nSector);
		checkIntLess0(nBlock);
		checkNull(moneyValue);

		// Only the first byte of the user data goes to the card; any further bytes are ignored.
		byte userData = moneyValue.getUserData()[0];

		int result = RFCardInterface.writeValue(nSector, nBlock, moneyValue.getMoney(), moneyValueLength, userData);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("rfcard writeValue>>>>>>");
	}

	public MoneyValue readValue(int nSector, int nBlock) throws DeviceException {
		Debug.debug("<<<<<rfcard readValue");
		checkNotOpened();
		checkIntLess0(nSector);
		checkIntLess0(nBlock);

		byte[] arryMoney = new byte[moneyValueLength];
		byte[] arryUserData = new byte[1];
		// Fills four money bytes and one user-data byte; these are turned into a MoneyValue only
		// after the native result is checked.
		int result = RFCardInterface.readValue(nSector, nBlock, arryMoney, moneyValueLength, arryUserData);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		int money = ByteConvert.byte2int4(arryMoney, 0, false);
		MoneyValue moneyValue = new MoneyValue(arryUserData, money);

		Debug.debug("rfcard readValue>>>>>>");
		return moneyValue;
	}

	public int getCardStatus() throws DeviceException {
		checkNotOpened();
		// 0 = connected, 1 = present, 2 = absent
		if (isCardPresent()) {
			if (isConnected)
				return 0;
			else
				return 1;
		} else {
			return 2;
		}
	}

	// ======================================private method================================

	private class WaitForCardPresentThread extends Thread {
		OperationListener listener;
		int timeout;

		public WaitForCardPresentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		public void run() {
			// The body never throws, so the listener thread always hands a result, success or
			// failure code, to handlePresentResult.
			handlePresentResult(listener, waitForCardPresentBody(timeout));
		}
	}

	private class WaitForCardAbsentThread extends Thread {
		OperationListener listener;
		int timeout;

		public WaitForCardAbsentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		public void run() {
			// Same pattern as the present thread, with the absent body and handleAbsentResult.
			handleAbsentResult(listener, waitForCardAbsentBody(timeout));
		}
	}

	/**
	 * A new result is made at the start. Code 1 means the card is gone, and failures are mapped
	 * by dealWithDeviceException.
	 */
	private RFCardReaderOperationResultImpl waitForCardAbsentBody(int timeout) {
		Debug.debug("<<<<<rfcard waitForCardAbsentBody");
		RFCardReaderOperationResultImpl operationResult = new RFCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);

			// If no card is in the field at the start, code 1 is set at once without waiting.
			if (isCardPresent())
				waitUntilCardAbsent(timeout);

			operationResult.setResultCode(1);

		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(operationResult, e);
		}
		Debug.debug("rfcard waitForCardAbsentBody>>>>>>");
		return operationResult;
	}

	private void waitUntilCardAbsent(int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard waitUntilCardAbsent");
		checkNotWaitingAbsent();

		boolean isCardAbsent = false;
		// The timeout is rounded up to whole one-second rounds: 2500 ms gives 3 rounds, 2000 ms
		// gives 2, and 0 gives none, which throws -8 straight away.
		int totalWaitTimes = getWaitAbsentTimes(timeout);
		int nowWaitTimes;
		for (nowWaitTimes = 0; nowWaitTimes < totalWaitTimes; nowWaitTimes++) {
			// Checked on every round, so a cancelRequest that clears isWaitingAbsent ends the loop
			// with -1 within about one round.
			checkNotWaitingAbsent();
			waitUntilNotifyOrTimeout(1000);
			if (!isCardPresent()) {
				isCardAbsent = true;
				break;
			}
		}

		// Running out of rounds throws -8, which dealWithDeviceException reports as result code
		// -4.
		if (nowWaitTimes >= totalWaitTimes) {
			throw new DeviceException(-8);
		} else if (!isCardAbsent) {
			throw new DeviceException(-9);
		}
		Debug.debug("rfcard waitUntilCardAbsent>>>>>>");
	}

	private RFCardReaderOperationResultImpl waitForCardPresentBody(int timeout) {
		Debug.debug("<<<<<rfcard waitForCardPresentBody");
		RFCardReaderOperationResultImpl operationResult = new RFCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);

			// A callback flag left over from an earlier search ends that search before the state
			// is cleared and a new one begins.
			if (RFCardInterface.isCallBackCalled)
				searchEnd();

			RFCardInterface.clear();
			// searchBegin and wait run under the same monitor, so a notify taken under that
			// monitor cannot slip in between starting the search and starting to wait.
			synchronized (RFCardInterface.object) {
				searchBegin(timeout);
				waitUntilCardPresent(timeout);
			}
			Card card = getCard();
			operationResult.setResultCode(1);
			operationResult.setCard(card);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(operationResult, e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			operationResult.setResultCode(-1);
		}
		Debug.debug("rfcard waitForCardPresentBody>>>>>>");
		return operationResult;
	}

	private void waitUntilCardPresent(int timeout) throws DeviceException, InterruptedException {
		Debug.debug("<<<<<rfcard waitUntilCardPresent");
		checkNotWaitingPresent();
		// The old event is cleared before waiting, so checkEvent reads only what the native side
		// posted for this search.
		RFCardInterface.notifyEvent=null;
		// A single wait with no loop: any notify on the object wakes it, and the posted event then
		// decides the outcome.
		RFCardInterface.object.wait();
		checkEvent();
		Debug.debug("rfcard waitUntilCardPresent>>>>>>");
	}

	private void checkEvent() throws DeviceException {
		// Event 0 means a card was found. Event 1 throws -8, which maps to result code -4; event 3
		// throws -9, which maps to result code 2; any other nonzero event throws -10, which maps
		// to -3.
		if (RFCardInterface.notifyEvent.eventID == 1) {
			Log.d("DEBUG", "event = " + RFCardInterface.notifyEvent.eventID);
			throw new DeviceException(-8);
		} else if (RFCardInterface.notifyEvent.eventID == 3) {
			throw new DeviceException(-9);
		} else if (RFCardInterface.notifyEvent.eventID != 0) {
			throw new DeviceException(-10);
		}
	}

	private Card getCard() throws DeviceException {
		Card card = null;

		// The card ID is taken from the data of the event that woke the wait, so this must run
		// after checkEvent and before a new search clears it.
		byte[] cardID = RFCardUtil.getCardID(RFCardInterface.notifyEvent.eventData);
		if (cardID == null) {
			throw new DeviceException("Card ID in EventData is null!");
		}

		int cardType = queryInfo();

		switch (cardType) {
		case CPU_CARD:
			card = new CPUOrMifareCardImpl(cardID, this);
			break;
		case MIFARE_CARD:
			card = new MifareCardImpl(cardID, this);
			break;
		case MIFARE_ULTRALIGHT_CARD:
			card = new MifareUltralightCardImpl(cardID, this);
			break;
		// UNKNOWN_CARD and the multi-card value errMultiCard both land here and are treated as CPU
		// cards.
		default:
			card = new CPUOrMifareCardImpl(cardID, this);
			break;
		}
		return card;
	}

	private boolean isCardPresent() throws DeviceException {
		boolean isCardPresent = false;
		Log.d("DEBUG", "RFCardInterface.isCallBackCalled: " + RFCardInterface.isCallBackCalled);
		// Presence is read only from the flag set by the native callback; nothing is asked of the
		// reader hardware here.
		if (RFCardInterface.isCallBackCalled) {
			isCardPresent = true;
		}
		return isCardPresent;
	}

	private int queryInfo() {
		int[] pMoreCard = new int[1];
		int[] pCardType = new int[1];
		int result = RFCardInterface.queryInfo(pMoreCard, pCardType);
		// A failed query returns UNKNOWN_CARD rather than throwing, so getCard still builds a
		// card.
		if (result < 0) {
			return UNKNOWN_CARD;
		}

		if (pMoreCard[0] != 0) {
			return errMultiCard;
		}

		// Native type 0 or 256 gives CPU_CARD, 4 or 5 gives MIFARE_ULTRALIGHT_CARD, and 1 to 3 or
		// 6 to 9 give MIFARE_CARD. Any other value, such as 10, falls through to UNKNOWN_CARD.
		if (pCardType[0] != 0 && pCardType[0] != 256) {
			if (pCardType[0] == 1 || pCardType[0] == 2 || pCardType[0] == 3) {
				return MIFARE_CARD;
			}
			else if (pCardType[0] == 4 || pCardType[0] == 5) {
				return MIFARE_ULTRALIGHT_CARD;
			}
			else if (pCardType[0] == 6 || pCardType[0] == 7 || pCardType[0] == 8 || pCardType[0] == 9) {
				return MIFARE_CARD;
			}
		} else {
			return CPU_CARD;
		}

		return UNKNOWN_CARD;
	}

	private void searchBegin(int timeOut) throws DeviceException {
		// Starts a native search in the mode given at open, passing 1 and the timeout from the
		// caller.
		int result = RFCardInterface.searchBegin(currentMode, 1, timeOut);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void searchEnd() throws DeviceException {
		// Called on close, on cancel and before a new search, so a search that is still running is
		// stopped first.
		int result = RFCardInterface.searchEnd();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void checkConnected() throws DeviceException {
		if (isConnected)
			throw new DeviceException(-1);
	}

	private void checkDetach() throws DeviceException {
		if (isDetach)
			throw new DeviceException(-1);
	}

	private void checkNotConnected() throws DeviceException {
		if (!isConnected)
			throw new DeviceException(-1);
	}

	// byte[] combine method
	private byte[] combine(byte[]... subDataBuffer) {
		int len = 0;
		// The first pass sizes the output from all pieces, and the second copies them in argument
		// order; a null piece throws NullPointerException.
		for (byte[] tmp : subDataBuffer) {
			len += tmp.length;
		}

		byte[] pDataBuffer = new byte[len];
		int offset = 0;
		for (byte[] tmp : subDataBuffer) {
			for (byte temp : tmp) {
				pDataBuffer[offset] = temp;
				offset++;
			}
		}
		return pDataBuffer;
	}

	private boolean increment(int nSector, int nBlock, int nNumber) throws DeviceException {
		boolean increaseResult = false;
		// Returns true or throws; a negative native result never becomes false.
		int result = RFCardInterface.increment(nSector, nBlock, nNumber);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			increaseResult = true;
		}
		return increaseResult;
	}

	private boolean decrement(int nSector, int nBlock, int nNumber) throws DeviceException {
		boolean decreaseResult = false;
		int result = RFCardInterface.decrement(nSector, nBlock, nNumber);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			decreaseResult = true;
		}
		return decreaseResult;
	}

	private void transfer(int nSector, int nBlock) throws DeviceException {

		int result = RFCardInterface.transfer(nSector, nBlock);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void restore(int nSector, int nBlock) throws DeviceException {
		int result = RFCardInterface.restore(nSector, nBlock);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void dealWithDeviceException(RFCardReaderOperationResultImpl operationResult, DeviceException e) {
		// Exception codes become result codes: -9 becomes 2, -8 becomes -4 and -6 becomes -1, and
		// any other code becomes -3.
		switch (e.getCode()) {
		case -9: {
			operationResult.setResultCode(2);
			break;
		}
		case -8: {
			operationResult.setResultCode(-4);
			break;
		}
		case -6: {
			operationResult.setResultCode(-1);
			break;
		}
		default: {
			operationResult.setResultCode(-3);
		}
		}
	}

	private void waitForDetach() throws DeviceException {
		try {
			synchronized (detachObject) {
				// Checked again under the lock, so a detach that ends before this wait starts is not
				// missed.
				while (isDetach) {
					detachObject.wait();
				}
			}
		} catch (InterruptedException e) {
			throw new DeviceException("Wait operation is interrupted!");
		}
	}

	private void notifyDetach() {
		synchronized (detachObject) {
			// Wakes at most one thread waiting in waitForDetach; isDetach is already false at this
			// point, so the woken thread leaves its loop.
			detachObject.notify();
		}
	}

	private final void checkPresentPending() throws DeviceException {
		if (isRunPresent)
			throw new DeviceException(-3);
	}

	private final void checkAbsentPending() throws DeviceException {
		if (isRunAbsent)
			throw new DeviceException(-3);
	}

	private final void checkNotWaitingPresent() throws DeviceException {
		if (!isWaitingPresent)
			throw new DeviceException(-1);
	}

	private final void checkNotWaitingAbsent() throws DeviceException {
		if (!isWaitingAbsent)
			throw new DeviceException(-1);
	}

	private final int getWaitAbsentTimes(int timeout) {
		// Integer division plus one more round when a remainder is left: 1001 ms gives 1 + 1 = 2
		// rounds.
		int times = timeout / 1000;
		if (timeout % 1000 != 0) {
			times++;
		}
		return times;
	}

	protected void checkNotRun() throws DeviceException {
		// Used by cancelRequest: throws -4 when no present or absent wait is marked as running.
		if (!isRunPresent && !isRunAbsent)
			throw new DeviceException(-4);
	}

	protected void checkNotWaiting() throws DeviceException {
		if (!isWaitingPresent && !isWaitingAbsent)
			throw new DeviceException(-1);
	}

	protected void checkPending() throws DeviceException {
		// Throws -3 while either kind of wait is running; getMode and waitForCardPresent use it to
		// refuse overlapping work.
		if (isRunPresent || isRunAbsent)
			throw new DeviceException(-3);
	}

}
