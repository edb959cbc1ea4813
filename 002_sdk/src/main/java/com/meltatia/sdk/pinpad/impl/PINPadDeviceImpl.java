/*
 * Drives a singleton PIN pad through the native PINPadInterface, with lifecycle flags (isOpened,
 * isRun, isWaiting, currentID) inherited from AbstractDevice. Public operations run the inherited
 * state checks first, then validate their arguments. Key operations select a user key before the
 * native call, and a negative native result is turned into a DeviceException. PIN entry runs
 * through calculatePINBlockBody, either on the caller's thread (waitForPinBlock) or on a new
 * thread that reports to a listener (listenForPinBlock). Both paths write the shared
 * operationResult field, and a cancel flag set by cancelRequest can override that result after
 * input ends. One GUI-configuration overload skips the native layer: it sends a broadcast and
 * polls a system property for the reply.
 */
package com.meltatia.sdk.pinpad.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.jniinterface.PINPadInterface;
import com.meltatia.pinpad.KeyInfo;
import com.meltatia.pinpad.PINPadDevice;
import com.meltatia.pinpad.PINPadOperationResult;
import com.meltatia.pinpad.extend.PINPadExtendDevice;
import com.meltatia.sdk.common.SystemProperties;
import com.meltatia.sdk.helper.TerminalHelper;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.ErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PINPadDeviceImpl extends AbstractDevice implements PINPadDevice,
		PINPadExtendDevice {

	/**
	 * Created on the first getInstance call and never cleared in this class, so every caller
	 * shares one device object and its flags.
	 */
	private static PINPadDevice instance;
	/**
	 * showText accepts only these two indexes; any other line index is rejected with code -7.
	 */
	private static final int LINE_NUMBER_0 = 0;
	private static final int LINE_NUMBER_1 = 1;
	/**
	 * Bounds for checkPINLength: device types 1 and 4 allow up to MAX_LENGTH_Q1 (14), and type 2
	 * and any other type allow up to MAX_LENGTH_W1 (13), always with a minimum of 4.
	 */
	private static final int MIN_LENGTH = 4;
	private static final int MAX_LENGTH_Q1 = 14;
	private static final int MAX_LENGTH_W1 = 13;
	/**
	 * Second argument to the native setPinLength, telling it whether the length is the minimum or
	 * the maximum.
	 */
	private static final int MIN_FLAG = 0;
	private static final int MAX_FLAG = 1;
	/**
	 * Parsed by getCharSetInW1: entries are separated by CHARSET_SPLIT, and each entry is a hex
	 * byte code and one character separated by CHAR_AND_STRING_SPLIT. The table is only used when
	 * the device type is 2.
	 */
	private static final String PINPAD_SHOW_CHARSETS_W1 = "0x80/请#0x81/输#0x82/入#0x83/密#0x84/码#0x85/余#0x86/额#0x87/元#0x88/您#0x89/的#0x8A/再#0x8B/金#0x8C/银#0x8D/联#0x8E/广#0x8F/东#0x90/深#0x91/圳#0x92/欢#0x93/迎#0x94/光#0x95/临#0x96/天#0x97/虹#0x98/商#0x99/场#0x9A/阳#0x9B/江#0x9C/农#0x9D/信#0x9E/主#0x9F/钥#0xA0/号#0xA1/错#0xA2/手#0xA3/机#0xA4/确#0xA5/认#0xA6/账#0xA7/单#0xA8/小#0xA9/灵#0xAA/通#0xAB/固#0xAC/话#0xAD/电#0xAE/可#0xAF/用#0xB0/户#0xB1/总#0xB2/积#0xB3/分#0xB4/续#0xB5/费";
	private static final String CHARSET_SPLIT = "#";
	private static final String CHAR_AND_STRING_SPLIT = "/";

	/**
	 * Lazy singleton. The method is synchronized, so two threads calling it at the same time get
	 * the same instance.
	 */
	public static synchronized PINPadDevice getInstance() {
		if (instance == null) {
			instance = new PINPadDeviceImpl();
		}
		return instance;
	}

	/**
	 * Set only by cancelRequest and cleared by open and by the start of each PIN entry.
	 * calculatePINBlockBody reads it once, after input has ended.
	 */
	private boolean isCancel = false;
	/**
	 * Replaced with a new object at the start of every PIN entry. waitForPinBlock returns it and
	 * the listener thread passes it to handleResult, both after the body has finished.
	 */
	PINPadOperationResultImpl operationResult;

	/**
	 * Protected, so instances come only from getInstance or a subclass. It fills the inherited
	 * ERROR_HARD_INFOS table.
	 */
	protected PINPadDeviceImpl() {
		Debug.debug("<<<<< PINPadDeviceImpl  PINPadDeviceImpl");
		/*
		 * 将hard error info值放置到 SparseArray中,易于显示
		 */
		ERROR_HARD_INFOS = new SparseArray<String>() {
			{
				// Keys are raw hardware error codes from the native layer; the double-brace
				// initializer builds an anonymous SparseArray subclass that fills itself on
				// construction.
				put(0x11, "access denied");
				put(0x12, "wrong command id");
				put(0x13, "wrong package length");
				put(0x14, "user cancel");
				put(0x15, "wrong length of field");

				put(0x20, "no key in this sector");
				put(0x21, "out of range of pin length");
				put(0x22, "failed in authentication");
				put(0x23, "wrong length of key");
				put(0x24, "wrong check value of session key");
				put(0x25, "failed in writing flash");
				put(0x26, "failed in reading flash");
				put(0x27, "no key in this field");
				put(0x28, "input is out legal range");
				put(0x29, "failed in checking integrity");
				put(0x2A, "failed in encrypting using aes key text");
				put(0x2B, "failed in decrypting using aes key");
				put(0x2C, "break rules about data sensitivity");
				put(0x2D, "failed in the process of calculating mac");
				put(0x2E, "data length is not aligned");
			}
		};
		Debug.debug(" PINPadDeviceImpl  PINPadDeviceImpl>>>>>");
	}

	@Override
	public void open() throws DeviceException {
		// Uses logical ID 0; open(int) then passes it through checkDefaultID like any other ID.
		open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<pinpad close");
		checkNotOpened();
		// cancelRequest is called while the flags still hold their current values, so its own
		// state checks see the PIN entry that is in progress.
		if (isWaiting) { // close 会取消当前的pin block
			cancelRequest();
		}
		// The flags are cleared before the native close. A failed close still throws, but the
		// object already counts as closed.
		isOpened = false;
		isRun = false;
		isWaiting = false;
		int result = PINPadInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad close>>>>>");
	}

	@Override
	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<pinpad cancelRequest");
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();

		// Only the flag is set here, and no native call is made. The entry's outcome is rewritten
		// to the cancel code when calculatePINBlockBody finishes.
		isCancel = true;
		Debug.debug("pinpad cancelRequest>>>>>");
	}

	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<pinpad open:" + logicalID);
		checkOpened();
		checkDefaultID(logicalID);
		// State changes only after the native open succeeds. A failed open leaves isOpened false
		// and currentID unchanged, and resetting isCancel keeps an old cancel from affecting the
		// next entry.
		int result = PINPadInterface.open();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			isCancel = false;
			currentID = logicalID;
		}
		Debug.debug("pinpad open>>>>>");
	}

	@Override
	public void showText(int nLineIndex, String message) throws DeviceException {
		showText(nLineIndex, message, false);
	}

	@Override
	public void showText(int nLineIndex, String message, boolean voicePrompt)
			throws DeviceException {
		Debug.debug("<<<<<pinpad showText");
		checkNotOpened();
		checkPending();
			if (nLineIndex != LINE_NUMBER_0 && nLineIndex != LINE_NUMBER_1) {
				throw new DeviceException(-7);
			}

		// A null message yields a null array. clearText depends on this to send an empty line to
		// the native showText.
		byte[] text = convert2ByteArray(message);

		int nTextLength = getArryLength(text);
		// The native layer takes the voice prompt as an int: 1 for on, 0 for off.
		int voiceFlag = voicePrompt == true ? 1 : 0;
		int result = PINPadInterface.showText(nLineIndex, text, nTextLength,
				voiceFlag);

			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		Debug.debug("pinpad showText>>>>>");
	}

	@Override
	public void clearText() throws DeviceException {
		Debug.debug("<<<<<pinpad clearText");
		showText(LINE_NUMBER_0, null);
		showText(LINE_NUMBER_1, null);
		Debug.debug("pinpad clearText>>>>>");
	}

	@Override
	public void setPINLength(int minLen, int maxLen) throws DeviceException {
		Debug.debug("<<<<<pinpad setPINLength");
		checkNotOpened();
		checkPending();
			checkPINLength(minLen, maxLen);
			// The minimum is written before the maximum. If writing the maximum fails, the new
			// minimum is already on the device.
			setPinLength(minLen, MIN_FLAG);
			setPinLength(maxLen, MAX_FLAG);
		Debug.debug("pinpad setPINLength>>>>>");
	}

	@Override
	public String getSN() throws DeviceException {
		Debug.debug("<<<<<pinpad getSN");
		checkNotOpened();
		checkPending();
		String sn = null;
		// The native call fills this buffer and returns the byte count, which trims it. For
		// example, a result of 10 keeps the first 10 bytes, decoded with the platform default
		// charset.
		byte[] arrySerialNo = new byte[128];
			int result = PINPadInterface.getSerialNo(arrySerialNo);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
		}
		arrySerialNo = ByteConvert.subByteArray(arrySerialNo, result);
		sn = new String(arrySerialNo);
		Debug.debug("pinpad getSN>>>>>:" + sn);
		return sn;
	}

	@Override
	public byte[] getRandom(int length) throws DeviceException {
		// Always throws code -2, whatever the length.
		throw new DeviceException(-2);
	}

	@Override
	public void updateUserKey(int nMasterKeyID, int nUserKeyType,
			byte[] bufCipherNewUserKey, int checkType, byte[] checkValue)
			throws DeviceException {
		checkNotOpened();
		checkPending();
		checkIntLess0(nMasterKeyID);
		checkIntLess0(nUserKeyType);
		checkNull(bufCipherNewUserKey);
		checkCheckType(checkType);

		// Type 0 delegates to the three-argument overload, which repeats the common checks. Type 1
		// additionally requires a non-null checkValue.
		if(checkType == 0){
			updateUserKey(nMasterKeyID, nUserKeyType, bufCipherNewUserKey);
		}else{
			checkNull(checkValue);
			
			int result = PINPadInterface.updateUserKeyWithCheck(nMasterKeyID, 
					nUserKeyType, bufCipherNewUserKey, bufCipherNewUserKey.length,
					nUserKeyType, checkValue, checkValue.length);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		}
	}

	@Override
	public void updateUserKey(int nMasterKeyID, int nUserKeyType,
			byte[] bufCipherNewUserKey) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkIntLess0(nMasterKeyID);
		checkIntLess0(nUserKeyType);
		checkNull(bufCipherNewUserKey);

		int result = PINPadInterface.updateUserKey(nMasterKeyID, nUserKeyType,
				bufCipherNewUserKey, bufCipherNewUserKey.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public void updateMasterKey(int masterKeyID, byte[] oldKey,
			byte[] newKey) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkNull(oldKey);
		checkNull(newKey);
		// Both keys must pass the inherited master-key length check before anything is sent to the
		// device.
		checkMasterKeyLength(oldKey);
		checkMasterKeyLength(newKey);
		int result = PINPadInterface.updateMasterKey(masterKeyID, oldKey,
				oldKey.length, newKey, newKey.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public byte[] encryptData(KeyInfo keyInfo, byte[] bufPlain)
			throws DeviceException {
			checkNotOpened();
			checkPending();
			checkKeyInfo(keyInfo);
			// On device type 2 the plaintext must be exactly 8 bytes; other types accept any
			// non-null array, including an empty one.
			checkEncrptData(bufPlain);
			// The native encrypt takes no key arguments, so it uses whichever key selectUserKey
			// just chose. Selection must therefore come first.
			selectUserKey(keyInfo);
			// Ciphertext is written into a 255-byte buffer and trimmed to the returned length.
			byte[] arryCipherTextBuffer = new byte[255];
			int result = PINPadInterface.encrypt(bufPlain, bufPlain.length,
					arryCipherTextBuffer);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}

			return ByteConvert.subByteArray(arryCipherTextBuffer, result);
	}

	@Override
		public byte[] calculateMac(KeyInfo keyInfo, int nMACFlag,
				byte[] arrayData) throws DeviceException {
			checkNotOpened();
			checkPending();
			checkKeyInfo(keyInfo);
			Log.e("DEBUG", "calculateMac nMACFlag = "+nMACFlag);
			// Maps the public MAC flag to the native algorithm number: 2 gives 0, 3 gives 3, 1
			// gives 1, 919 gives 2, and anything else throws -7.
			int algorithm = checkAndConvertMacFlag(nMACFlag);
			Log.e("DEBUG", "calculateMac algorithm = "+algorithm);
			checkNull(arrayData);
			selectUserKey(keyInfo);
			// Output is trimmed to the byte count the native call returns.
			byte[] arryMACOutBuffer = new byte[32];
			int result = PINPadInterface.calculateMac(arrayData,
					arrayData.length, algorithm, arryMACOutBuffer);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
			return ByteConvert.subByteArray(arryMACOutBuffer, result);
	}

	@Override
	public synchronized void listenForPinBlock(KeyInfo keyInfo, String pan,
			boolean voicePrompt, OperationListener listener, int timeout)
			throws DeviceException {
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkNull(pan);
		checkNull(listener);
		// The timeout is validated and converted before any flag is set, so a bad timeout leaves
		// the device idle.
		timeout = checkAndTransferTimeout(timeout);
		// The flags are set under the monitor before the thread starts, so the next synchronized
		// call already sees an entry in progress.
		isCancel = false;
		isRun = true;
		isWaiting = true;
		(new ListenForPINBlockThread(keyInfo, pan, voicePrompt, listener,
				timeout)).start();
	}

	@Override
	public PINPadOperationResult waitForPinBlock(KeyInfo keyInfo, String pan,
			boolean voicePrompt, int timeout) throws DeviceException {
		// Only validation and flag setting hold the lock. The blocking PIN input below runs
		// outside it, so close, which is synchronized, can still run and cancel the entry.
		synchronized (this) {
			checkNotOpened();
			checkPending();
			checkKeyInfo(keyInfo);
			checkNull(pan);
			timeout = checkAndTransferTimeout(timeout);
			isCancel = false;
			isRun = true;
			isWaiting = true;
		}
		calculatePINBlockBody(keyInfo, pan, voicePrompt, timeout);
		// calculatePINBlockBody catches DeviceException itself, so the flags are cleared here
		// after both failed and cancelled entries.
		isWaiting = false;
		isRun = false;
		return operationResult;
	}

	/**
	 * Captures the arguments of one listenForPinBlock call. run performs the same body as
	 * waitForPinBlock, then hands the shared result to the inherited handleResult.
	 */
	private class ListenForPINBlockThread extends Thread {
		KeyInfo keyInfo;
		String pan;
		boolean voicePrompt;
		OperationListener listener;
		int timeout;

		public ListenForPINBlockThread(KeyInfo keyInfo, String pan,
				boolean voicePrompt, OperationListener listener, int timeout) {
			this.keyInfo = keyInfo;
			this.pan = pan;
			this.voicePrompt = voicePrompt;
			this.listener = listener;
			this.timeout = timeout;
		}

		public void run() {
			calculatePINBlockBody(keyInfo, pan, voicePrompt, timeout);
			handleResult(listener, operationResult);
		}
	};

	// Util Section
	protected void selectUserKey(KeyInfo keyInfo) throws DeviceException {
			// Key types 5 and 1 pass keyID as the second argument and 0 as the third; other types
			// pass masterKeyID and keyID. For example, keyType 2, masterKeyID 3, keyID 1 and
			// algorithm 4 give selectKey(2, 3, 1, 0).
			int algorithm = checkAndConvertSelectKeyAlgorithm(keyInfo.algorithm);
			int result = 0;
			if (keyInfo.keyType == 5 || keyInfo.keyType == 1) {
				result = PINPadInterface.selectKey(keyInfo.keyType, keyInfo.keyID
						, 0 ,algorithm);
			} else
				result = PINPadInterface.selectKey(keyInfo.keyType,
						keyInfo.masterKeyID, keyInfo.keyID, algorithm);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
	}

	public void checkKeyInfo(KeyInfo keyInfo) throws DeviceException {
			checkNull(keyInfo);
		// Accepts key types 1 to 5, a non-negative masterKeyID, a keyID checked by checkUserKeyID,
		// and algorithm 4, 5 or 8. Everything else is rejected with -7.
		if (keyInfo.keyType != 4
				&& keyInfo.keyType != 2
				&& keyInfo.keyType != 3 && 
				keyInfo.keyType != 1 && 
				keyInfo.keyType != 5) {
					throw new DeviceException(-7);
			}
		checkIntLess0(keyInfo.masterKeyID);
		checkUserKeyID(keyInfo.keyID);
		checkIntLess0(keyInfo.algorithm);
		if (keyInfo.algorithm != 4
				&& keyInfo.algorithm != 5
				&& keyInfo.algorithm != 8) {
					throw new DeviceException(-7);
		}
	}

	public void checkEncrptData(byte[] bufPlain) throws DeviceException {
				checkNull(bufPlain);
			if (getDeviceType() == 2) {
					if (bufPlain.length != 8) {
							throw new DeviceException(-7);
					}
			}
	}

	/**
	 * 当 pin pad设备出现错误时进行相应的结果转化
	 * 
	 * @param e
	 *            当发现pin pad设备出现错误时,抛出异常
	 */
	private void dealWithDeviceException(DeviceException e) {
		// Turns exception codes into result codes: -9 becomes 2, -8 becomes -4, -5 becomes -2, and
		// any other code becomes -3. Note that -9 ends up with the same code as a cancel.
		switch (e.getCode()) {
		case -9:
			operationResult
					.setResultCode(2);
			break;

		case -8:
			operationResult
					.setResultCode(-4);
			break;

		case -5:
			operationResult.setResultCode(-2);
			break;

		default:
			operationResult
					.setResultCode(-3);
			break;
		}
	}

	private void calculatePINBlockBody(KeyInfo keyInfo, String pan,
			boolean voicePrompt, int timeout) {
		// A new result object is created for each entry, so no earlier code or block carries over.
		operationResult = new PINPadOperationResultImpl();
			try {
				// The order is timeout check, key selection, waiting check, then input. A failure
				// at any step skips the remaining steps, and its exception code decides the result
				// code.
				checkTimeoutBefore(timeout);
				selectUserKey(keyInfo);
				byte[] pinblock;
				int voiceFlag = voicePrompt == true ? 1 : 0;
				checkNotWaiting();
				pinblock = inputPIN(pan, timeout, voiceFlag);
				operationResult.setResultCode(1);
				operationResult.setPINBlock(pinblock);
			} catch (DeviceException e) {
				e.printStackTrace();
				dealWithDeviceException(e);
			}
		// A cancel flag set during input overrides whatever the body produced, even a successful
		// PIN block. The result becomes code 2 with no block. Each PIN entry clears isCancel when it
		// starts, so a cancel applies only to the entry it was made for.
		if (isCancel) {
			operationResult.setResultCode(2);
			operationResult.setPINBlock(null);
		}
	}

	private byte[] inputPIN(String pan, int timeout, int voiceFlag)
			throws DeviceException {
		// Card-number bytes come from the platform default charset. The block is trimmed to the
		// byte count the native call returns.
		byte[] pinblock = new byte[32];
		byte[] cardNumber = pan.getBytes();
		int result = PINPadInterface.calculatePINBlock(cardNumber,
				cardNumber.length, pinblock, timeout, voiceFlag);
		if (result < 0) {
			// Failures here go through the soft and hard error translation, whose codes -5, -8 and
			// -9 are the ones dealWithDeviceException maps to specific result codes.
			dealWithFailedResultBothSoftAndHardERROR(result);
		}
		return ByteConvert.subByteArray(pinblock, result);
	}

	private void setPinLength(int length, int flag) throws DeviceException {
		int result = PINPadInterface.setPinLength(length, flag);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void checkPINLength(int minLen, int maxLen) throws DeviceException {
		int min_valid_length = MIN_LENGTH;
		int max_valid_length = MAX_LENGTH_W1;
		// Device types 1 and 4 allow up to 14 digits. Type 2, and any type not listed, keeps the
		// default maximum of 13.
		if (getDeviceType() == 1
				|| getDeviceType() == 4) {
			min_valid_length = MIN_LENGTH;
			max_valid_length = MAX_LENGTH_Q1;
		} else if (getDeviceType() == 2) {
			min_valid_length = MIN_LENGTH;
			max_valid_length = MAX_LENGTH_W1;
		}
		// The minimum must be at least 4 and no larger than the maximum. For example, on type 1,
		// (4, 14) passes, while (4, 15) and (6, 5) both throw -7.
		if (minLen < min_valid_length || minLen > maxLen
				|| maxLen > max_valid_length) {
			throw new DeviceException(-7);
		}
	}

	private int checkAndConvertMacFlag(int nMACFlag) throws DeviceException {
		int algorithm = nMACFlag;
		if (nMACFlag == 2) {
			algorithm = 0;
		} else if (nMACFlag == 3) {
			algorithm = 3;
		} else if (nMACFlag == 1) {
			algorithm = 1;
		} else if (nMACFlag == 919) {
			algorithm = 2;
		} else {
			throw new DeviceException(-7);
		}
		return algorithm;
	}

	private int checkAndConvertSelectKeyAlgorithm(int keyinfoAlgorithm)
			throws DeviceException {
		int algorithm = keyinfoAlgorithm;
		// Maps the KeyInfo algorithm to the native one: 4 gives 0, 5 gives 1, 8 gives 2. The
		// KeyInfo overload of updateUserKey does not call checkKeyInfo, so for that path this is
		// the only algorithm check.
		if (keyinfoAlgorithm == 4) {
			algorithm = 0;
		} else if (keyinfoAlgorithm == 5) {
			algorithm = 1;
		} else if (keyinfoAlgorithm == 8) {
			algorithm = 2;
		} else {
			throw new DeviceException(-7);
		}

		return algorithm;
	}

	/**
	 * 当密码键盘操作出现错误时,转化为异常抛出
	 */
	private void dealWithFailedResultBothSoftAndHardERROR(int result)
			throws DeviceException {
		// Software code -13 becomes -5, and -110 or -202 become -8. Otherwise, a hardware code of
		// -1 becomes -9, and any other failure becomes a message-only exception. For example,
		// software -13 throws -5, which dealWithDeviceException turns into result code -2.
		int errorCode = ErrorCode
				.transfer2SoftWareErrorCode(result);
		if (errorCode == -13) {
			throw new DeviceException(-5);
		} else if (errorCode == -110
				|| errorCode == -202) {
			throw new DeviceException(-8);
		} else {
			int hardErrorCode = ErrorCode
					.transfer2HardWareErrorCode(result);
			if (hardErrorCode == -1) {
				throw new DeviceException(-9);
			} else {
				throw new DeviceException("Operation error! Error code = "
						+ result);
			}
		}
	}

	private Map<String, Byte> getCharSetInW1() {
		// A new map is built on every call. Each entry's hex prefix goes through Integer.decode
		// and is narrowed to a byte, so "0x80" decodes to 128 and is stored as byte -128, keeping
		// the same bit pattern.
		Map<String, Byte> charSet = new HashMap<String, Byte>();
		String[] showCharset = PINPAD_SHOW_CHARSETS_W1.split(CHARSET_SPLIT);
		for (String string : showCharset) {
			String[] charAndString = string.split(CHAR_AND_STRING_SPLIT);
			charSet.put(charAndString[1],
					(byte) Integer.decode(charAndString[0]).intValue());
		}
		return charSet;
	}

	private boolean isChineseChar(String charString) {
		boolean isChinese = false;
		// Matches one character in the range U+4E00 to U+9FA5. The pattern is compiled again on
		// each call, once per character of the message.
		Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
		Matcher m = p.matcher(charString);
		if (m.find()) {
			isChinese = true;
		}
		return isChinese;
	}

	private byte[] convert2ByteArray(String message) {
		byte[] messageResult = null;
		if (message != null) {
			// Each UTF-16 char becomes one byte. Non-Chinese characters are narrowed by a cast,
			// which keeps only the low 8 bits of the char.
			messageResult = new byte[message.length()];
			if (getDeviceType() == 2) {
				Map<String, Byte> charSet = getCharSetInW1();
				for (int i = 0; i < message.length(); i++) {
					String perMessage = String.valueOf(message.charAt(i));
					if (isChineseChar(perMessage)) {
						// A Chinese character missing from the table is shown as '?'.
						Byte code = charSet.get(perMessage);
						messageResult[i] = code != null ? code : (byte) '?';
			        } else {
			        	messageResult[i] = (byte) message.charAt(i);
			        }
				}
			} else {
				// Device types other than 2 use the inherited string conversion, so the table
				// above is ignored for them.
				messageResult = string2ByteArray(message);
			}
		}
		return messageResult;
	}

	private void checkUserKeyID(int userKeyID) throws DeviceException {
		// Key IDs 0 to 2 are valid in general and anything else throws -7. On external terminals
		// (types 3 and 0), ID 2 is refused with -2.
		if (userKeyID != 0 && userKeyID != 1 && userKeyID != 2)
			throw new DeviceException(-7);

		if (isExternal()) {
			if (userKeyID != 0 && userKeyID != 1)
				throw new DeviceException(-2);
		}
	}

	private boolean isExternal() {
		boolean isExternal = false;
		if (TerminalHelper.getTerminalType() == 3
				|| TerminalHelper.getTerminalType() == 0) {
			isExternal = true;
		}
		return isExternal;
	}

	protected void checkCheckType(int checkType) throws DeviceException {
		// Only check types 0 and 1 are accepted; every other value throws -7.
		if ((checkType == 0) || (checkType == 1)) {
			return;
		} else {
			throw new DeviceException(-7);
		}
	}

	@Override
	public void listenForOfflinePin(boolean voicePrompt,
			OperationListener listener, int timeout) throws DeviceException {
	}

	@Override
	public PINPadOperationResult waitForOfflinePin(boolean voicePrompt,
			int timeout) throws DeviceException {
		return null;
	}

	@Override
	public void updateMasterKeyWithCheck(int masterKeyID,
			byte[] cipherNewMasterKey, byte[] checkValue, int algoCheckValue)
			throws DeviceException {
		Debug.debug("<<<<<pinpad updateMasterKeyWithCheck");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkNull(cipherNewMasterKey);
		checkNull(checkValue);
    	
		// algoCheckValue is forwarded without a range check, so the native layer decides whether
		// it is valid.
		int result=PINPadInterface.updateCipherMasterKeyE(masterKeyID, 
    			cipherNewMasterKey, cipherNewMasterKey.length, 
    			checkValue, checkValue.length, algoCheckValue);
    	if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
    	Debug.debug("pinpad updateMasterKeyWithCheck>>>>>");
	}

	@Override
	public void updateUserKeyWithCheck(int masterKeyID, int userKeyID,
			byte[] cipherNewUserKey, int userKeyType, byte[] checkValue,
			int algoCheckValue) throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKeyWithCheck");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(userKeyID);
		checkNull(cipherNewUserKey);
		checkIntLess0(userKeyType);
		checkNull(checkValue);

		int result = PINPadInterface.updateUserKeyWithCheckE(masterKeyID, 
					userKeyID, cipherNewUserKey, cipherNewUserKey.length, 
					userKeyType, checkValue, checkValue.length, algoCheckValue);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad updateUserKeyWithCheck>>>>>");
	}

	@Override
	public byte[] encryptData(KeyInfo keyInfo, byte[] plain, int mode, byte[] IV,int IVLen)
			throws DeviceException {
		Debug.debug("<<<<<pinpad encryptData");
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkEncrptData(plain);
		// Mode must be 0 to 3. IVLen is passed to the native call as given, separately from the IV
		// array's own length.
		checkMode(mode);
		checkNull(IV);
		checkIntLess0(IVLen);

		selectUserKey(keyInfo);

		// The native call receives no plaintext length argument, only the array. Output is trimmed
		// to the returned count, as in the other encryptData.
		byte[] arryCipherTextBuffer = new byte[255];
		int result = PINPadInterface.encryptWithMode(plain, arryCipherTextBuffer, 
				mode, IV, IVLen);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad encryptData>>>>>");
		return ByteConvert.subByteArray(arryCipherTextBuffer, result);
	}

	private void checkMode(int mode) throws DeviceException {
		if(mode!=0&&mode!=1&&
				mode!=2&&mode!=3){
			throw new DeviceException(-7);
		}
	}

	@Override
	public void updateUserKey(int masterKeyID, int userKeyID,
			byte[] cipherNewUserKey, int checkType, byte[] checkValue,
			KeyInfo keyInfo) throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKey keyInfo");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(userKeyID);
		checkNull(cipherNewUserKey);
		checkCheckType(checkType);

		if(checkType == 0){
			// In both branches a key is selected before the update is sent, and the KeyInfo is
			// used without checkKeyInfo.
			selectUserKey(keyInfo);
			updateUserKey(masterKeyID, userKeyID, cipherNewUserKey);
		}else{
			checkNull(checkValue);
			selectUserKey(keyInfo);	

			int result = PINPadInterface.updateUserKeyWithCheck(masterKeyID, 
					userKeyID, cipherNewUserKey, cipherNewUserKey.length,
					userKeyID, checkValue, checkValue.length);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		}
		Debug.debug("pinpad updateUserKey keyInfo>>>>>");
	}

	@Override
	public byte[] getMasterKeyCheckValue(int masterKeyID, int algoCheckValue)
			throws DeviceException {
		Debug.debug("<<<<<pinpad getMasterKeyCheckValue");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(algoCheckValue);
		// The whole 8-byte buffer is returned; the native result is checked only for being
		// negative.
		byte[] checkValueBuf = new byte[8];
		int result=PINPadInterface.getMKCheckValue(masterKeyID, algoCheckValue, checkValueBuf, checkValueBuf.length);
		if(result < 0){
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad getMasterKeyCheckValue>>>>>");
		return checkValueBuf;
	}

	@Override
	public byte[] getSessionKeyCheckValue(int masterKeyID, int userKeyID,
			int algoCheckValue) throws DeviceException {
		Debug.debug("<<<<<pinpad getSessionKeyCheckValue");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(userKeyID);
		checkIntLess0(algoCheckValue);
		byte[] checkValueBuf = new byte[8];
		// Same shape as getMasterKeyCheckValue, with the user key ID added. The fixed 8-byte
		// buffer comes back untrimmed.
		int result=PINPadInterface.getSKCheckValue(masterKeyID, userKeyID, algoCheckValue, checkValueBuf, checkValueBuf.length);
		if(result < 0){
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad getSessionKeyCheckValue>>>>>");
		return checkValueBuf;
	}

	@Override
	public boolean verifyResponseMac(KeyInfo keyInfo, byte[] plainData,
			int macFlag, byte[] macData, int nDirection) throws DeviceException {
		Debug.debug("<<<<<pinpad verifyResponseMac");
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		Log.e("DEBUG", "verifyResponseMac nMACFlag = "+macFlag);
		int algorithm = checkAndConvertMacFlag(macFlag);
		Log.e("DEBUG", "verifyResponseMac algorithm = "+algorithm);
		checkNull(plainData);
		checkNull(macData);
		selectUserKey(keyInfo);
		int result = PINPadInterface.verifyResponseMac(plainData,
			plainData.length, algorithm, macData, macData.length, nDirection);
		Debug.debug("pinpad verifyResponseMac,result="+result+">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		// Only a native result of exactly 1 counts as a verified MAC; 0 or any other non-negative
		// value returns false.
		if(result==1){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean setGUIConfiguration(int nFlag, byte[] configData)
			throws DeviceException {
		Debug.debug("<<<<<pinpad setGUIConfiguration");
		checkNotOpened();
		checkPending();
		checkIntLess0(nFlag);
		checkNull(configData);
		Log.e("DEBUG", "setGUIConfiguration nFlag = "+nFlag);
		int result = PINPadInterface.setGUIConfiguration(nFlag, configData,
				configData.length);
		Debug.debug("pinpad setGUIConfiguration,result="+result+">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		// Any result that reaches this point is non-negative, so the method returns true whenever
		// it returns normally.
		if(result>=0){
			return true;
		}else{
			return false;
		}
	}
	@Override
	public int getMkStatus(int mkId) throws DeviceException {
		Debug.debug("<<<<<pinpad getMkStatus");
		checkNotOpened();
		checkPending();
		checkIntLess0(mkId);
		Log.e("DEBUG", "getMkStatus mkId = "+mkId);
		// A non-negative native status is returned to the caller unchanged.
		int result = PINPadInterface.getMkStatus(mkId);
		Debug.debug("pinpad getMkStatus,result="+result+">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}
	@Override
	public int getSkStatus(int mkId, int skID) throws DeviceException {
		Debug.debug("<<<<<pinpad getMkStatus");
		checkNotOpened();
		checkPending();
		checkIntLess0(mkId);
		checkIntLess0(skID);
		Log.e("DEBUG", "getSkStatus mkId = "+mkId+"skID = "+skID);
		int result = PINPadInterface.getSkStatus(mkId,skID);
		Debug.debug("pinpad getSkStatus,result="+result+">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}
	@Override
	public int getDukptStatus(int dukptID, byte[] KSNBuf)
			throws DeviceException {
		Debug.debug("<<<<<pinpad getDukptStatus");
		checkNotOpened();
		checkPending();
		checkIntLess0(dukptID);
		checkNull(KSNBuf);
		Log.e("DEBUG", "getDukptStatus dukptID = "+dukptID);
		// The native call fills the caller's KSNBuf, so its size is left to the caller.
		int result = PINPadInterface.getDukptStatus(dukptID,KSNBuf);
		Debug.debug("pinpad getDukptStatus,result="+result+">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}
	@Override
	public boolean setGUIConfiguration(String key, String value)
			throws DeviceException {
		Debug.debug("<<<<<pinpad setGUIConfiguration key= "+key+", value="+value);
		boolean setResult=false;
		// Sends the setting to a fixed receiver component in a separate package and waits for its
		// reply through a system property, not through the native interface.
		Context context=POSTerminalImpl.getAndoridContext();
		Intent intent = new Intent();
		// 发送给指定包名的接收器
		ComponentName componentName = new ComponentName("com.brarovik.pinpadui",
				"com.brarovik.pinpadui.receiver.PINPadStatusReceiver");
		intent.setComponent(componentName);
		intent.setAction("android.intent.action.PINPAD_STATUS_CHANGED");
		// The key "sound", in any letter case, is sent as a boolean extra; every other key is sent
		// as a string.
		if(key.equalsIgnoreCase("sound")){
			intent.putExtra(key, Boolean.parseBoolean(value));
		}else{
			intent.putExtra(key, value);
		}
		// The random token lets the poll below tell this request's reply from the reply to an
		// older request. The package name tells the receiver who sent the request.
		int token=Math.abs(new Random().nextInt());
		String pkgName=context.getPackageName();
		intent.putExtra("token",token);
		intent.putExtra("cmd", "config");
		intent.putExtra("package", pkgName);
		Debug.debug("pinpad setGUIConfiguration,token="+token+",package="+pkgName);
		context.sendBroadcast(intent);
		long  startSetTime=System.currentTimeMillis();
		// Polls every 50 ms for up to about 500 ms. The property holds "token,status"; if it is
		// unset, the default "1,-2" is used.
		while((System.currentTimeMillis()-startSetTime)<500){
			SystemClock.sleep(50);
			String[] result = SystemProperties.get("wp.pinpad.ui.config.result",
					"1,-2").split(",");
			
			// A reply carrying another token is ignored. For example, with token 12345, "12345,0"
			// returns true, while "999,0" keeps the loop polling.
			if(!result[0].equals(token+"")){
				continue;
			}
			// Status 0 means success, and -1 means the receiver is still working. Any other status
			// except -2 is ignored and polling continues until the time runs out.
			if(result[1].equals("0")){
				setResult=true;
				break;
			}else if(result[1].equals("-1")){
				Debug.debug("pinpad setGUIConfiguration setting ing...");
				continue;
			}else if(result[1].equals("-2")){
				// Status -2 means the receiving side does not support this setting, so the method
				// stops with code -2 and does not wait any longer.
				throw new DeviceException(-2, "The version is too low and does not implement this feature");
			}
		}
		Debug.debug("pinpad setGUIConfiguration :"+setResult+">>>>>");
		// Stays false if no matching success reply arrived within the polling window.
		return setResult;
	}
}
