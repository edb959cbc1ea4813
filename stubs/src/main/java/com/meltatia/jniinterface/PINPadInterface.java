package com.meltatia.jniinterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the PIN pad's native driver: a plain pad held in memory. Master keys are kept by
 * ID, user keys by master and user ID, sent encrypted under their master key; a key's check
 * value is its encryption of zeros. Keys work through the JDK's DES (8-byte keys) and triple DES
 * (16 or 24 bytes). A run keys a PIN in with keyIn, presses the cancel key with pressCancel and
 * reads the display with getLine. A failure returns -((hardware << 16) | software).
 */
public class PINPadInterface {
	private static final int SOFT_PIN_LENGTH = 13;
	private static final int SOFT_TIMEOUT = 110;
	private static final int HARD_CANCEL = 0x01;
	private static final int HARD_NO_KEY = 0x20;
	private static final int HARD_AUTHENTICATION = 0x22;
	private static final int HARD_CHECK_VALUE = 0x24;
	private static final int HARD_NOT_ALIGNED = 0x2E;
	private static final String CANCEL_KEY = "cancel";
	private static final String[] MODES = {"ECB", "CBC", "CFB", "OFB"};
	private static final String SERIAL_NO = "PP0001234567";

	private static final byte[][] lines = {new byte[0], new byte[0]};
	private static int minPINLength = 4;
	private static int maxPINLength = 12;
	private static final Map<String, byte[]> keys = new HashMap<>();
	private static final Map<Integer, byte[]> guiConfiguration = new HashMap<>();
	private static String selectedKey;
	private static final BlockingQueue<String> keyedIn = new LinkedBlockingQueue<>();

	public static int open() {
		return 0;
	}

	public static int close() {
		return 0;
	}

	public static synchronized int showText(int line, byte[] text, int length, int voiceFlag) {
		lines[line] = text == null ? new byte[0] : Arrays.copyOf(text, length);
		return 0;
	}

	/** For a run: the bytes shown on display line 0 or 1. */
	public static synchronized byte[] getLine(int line) {
		return lines[line];
	}

	/** flag 0 sets the shortest PIN, 1 the longest. */
	public static synchronized int setPinLength(int length, int flag) {
		if (flag == 0) {
			minPINLength = length;
		} else {
			maxPINLength = length;
		}
		return 0;
	}

	public static int getSerialNo(byte[] buffer) {
		byte[] serialNo = SERIAL_NO.getBytes();
		System.arraycopy(serialNo, 0, buffer, 0, serialNo.length);
		return serialNo.length;
	}

	public static synchronized int updateMasterKey(int masterKeyID, byte[] oldKey, int oldKeyLength,
			byte[] newKey, int newKeyLength) {
		byte[] current = keys.get(master(masterKeyID));
		if (current != null && !Arrays.equals(current, Arrays.copyOf(oldKey, oldKeyLength))) {
			return error(HARD_AUTHENTICATION, 0);
		}
		keys.put(master(masterKeyID), Arrays.copyOf(newKey, newKeyLength));
		return 0;
	}

	/** The new master key comes encrypted under the one it replaces. */
	public static synchronized int updateCipherMasterKeyE(int masterKeyID, byte[] cipherKey,
			int keyLength, byte[] checkValue, int checkLength, int algoCheckValue) {
		return loadKey(master(masterKeyID), master(masterKeyID), cipherKey, keyLength, checkValue, checkLength);
	}

	public static synchronized int updateUserKey(int masterKeyID, int userKeyID, byte[] cipherKey,
			int keyLength) {
		return loadKey(user(masterKeyID, userKeyID), master(masterKeyID), cipherKey, keyLength, null, 0);
	}

	public static synchronized int updateUserKeyWithCheck(int masterKeyID, int userKeyID,
			byte[] cipherKey, int keyLength, int userKeyType, byte[] checkValue, int checkLength) {
		return loadKey(user(masterKeyID, userKeyID), master(masterKeyID), cipherKey, keyLength, checkValue, checkLength);
	}

	public static synchronized int updateUserKeyWithCheckE(int masterKeyID, int userKeyID,
			byte[] cipherKey, int keyLength, int userKeyType, byte[] checkValue, int checkLength,
			int algoCheckValue) {
		return updateUserKeyWithCheck(masterKeyID, userKeyID, cipherKey, keyLength, userKeyType,
				checkValue, checkLength);
	}

	public static synchronized int getMKCheckValue(int masterKeyID, int algoCheckValue,
			byte[] buffer, int length) {
		return checkValue(master(masterKeyID), buffer, length);
	}

	public static synchronized int getSKCheckValue(int masterKeyID, int userKeyID,
			int algoCheckValue, byte[] buffer, int length) {
		return checkValue(user(masterKeyID, userKeyID), buffer, length);
	}

	public static synchronized int getMkStatus(int masterKeyID) {
		return keys.containsKey(master(masterKeyID)) ? 1 : 0;
	}

	public static synchronized int getSkStatus(int masterKeyID, int userKeyID) {
		return keys.containsKey(user(masterKeyID, userKeyID)) ? 1 : 0;
	}

	/** This pad holds no DUKPT keys. */
	public static int getDukptStatus(int dukptID, byte[] ksn) {
		return 0;
	}

	/** Key types 1 and 5 name a master key by its ID; the others a user key. */
	public static synchronized int selectKey(int keyType, int masterKeyID, int userKeyID, int algorithm) {
		String name = keyType == 1 || keyType == 5 ? master(masterKeyID) : user(masterKeyID, userKeyID);
		if (!keys.containsKey(name)) {
			return error(HARD_NO_KEY, 0);
		}
		selectedKey = name;
		return 0;
	}

	public static synchronized int encrypt(byte[] plain, int length, byte[] cipherText) {
		return encryptWithMode(Arrays.copyOf(plain, length), cipherText, 0, new byte[8], 8);
	}

	/** mode: 0 ECB, 1 CBC, 2 CFB, 3 OFB. */
	public static synchronized int encryptWithMode(byte[] plain, byte[] cipherText, int mode,
			byte[] iv, int ivLength) {
		if (selectedKey == null) {
			return error(HARD_NO_KEY, 0);
		}
		if (plain.length % 8 != 0) {
			return error(HARD_NOT_ALIGNED, 0);
		}
		byte[] result = crypt(keys.get(selectedKey), MODES[mode], Cipher.ENCRYPT_MODE,
				Arrays.copyOf(iv, 8), plain);
		System.arraycopy(result, 0, cipherText, 0, result.length);
		return result.length;
	}

	/** A CBC-MAC: the data padded with zeros to whole blocks, its last CBC block. */
	public static synchronized int calculateMac(byte[] data, int length, int algorithm, byte[] mac) {
		if (selectedKey == null) {
			return error(HARD_NO_KEY, 0);
		}
		byte[] padded = Arrays.copyOf(data, (length + 7) / 8 * 8);
		byte[] chain = crypt(keys.get(selectedKey), "CBC", Cipher.ENCRYPT_MODE, new byte[8], padded);
		System.arraycopy(chain, chain.length - 8, mac, 0, 8);
		return 8;
	}

	public static synchronized int verifyResponseMac(byte[] data, int length, int algorithm,
			byte[] mac, int macLength, int direction) {
		byte[] expected = new byte[8];
		int result = calculateMac(data, length, algorithm, expected);
		if (result < 0) {
			return result;
		}
		return Arrays.equals(Arrays.copyOf(expected, macLength), Arrays.copyOf(mac, macLength)) ? 1 : 0;
	}

	public static synchronized int setGUIConfiguration(int flag, byte[] data, int length) {
		guiConfiguration.put(flag, Arrays.copyOf(data, length));
		return 0;
	}

	/**
	 * Waits up to timeout ms for a PIN, then gives an ISO 9564 format 0 PIN block for it and the
	 * PAN, encrypted with the selected key.
	 */
	public static int calculatePINBlock(byte[] pan, int panLength, byte[] pinBlock, int timeout,
			int voiceFlag) {
		String pin;
		try {
			pin = keyedIn.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			pin = null;
		}
		if (pin == null) {
			return error(0, SOFT_TIMEOUT);
		}
		if (pin.equals(CANCEL_KEY)) {
			return error(HARD_CANCEL, 0);
		}
		synchronized (PINPadInterface.class) {
			if (pin.length() < minPINLength || pin.length() > maxPINLength) {
				return error(0, SOFT_PIN_LENGTH);
			}
			String digits = new String(pan, 0, panLength);
			String panField = "000000000000" + digits.substring(0, digits.length() - 1);
			byte[] pinPart = hex(String.format("%02X%-14s", pin.length(), pin).replace(' ', 'F'));
			byte[] panPart = hex("0000" + panField.substring(panField.length() - 12));
			byte[] clear = new byte[8];
			for (int i = 0; i < 8; i++) {
				clear[i] = (byte) (pinPart[i] ^ panPart[i]);
			}
			return encrypt(clear, 8, pinBlock);
		}
	}

	/** For a run: keys in a PIN, which the next PIN entry takes. */
	public static void keyIn(String pin) {
		keyedIn.add(pin);
	}

	/** For a run: presses the cancel key during the next PIN entry. */
	public static void pressCancel() {
		keyedIn.add(CANCEL_KEY);
	}

	private static int loadKey(String name, String under, byte[] cipherKey, int keyLength,
			byte[] checkValue, int checkLength) {
		byte[] masterKey = keys.get(under);
		if (masterKey == null) {
			return error(HARD_NO_KEY, 0);
		}
		byte[] key = crypt(masterKey, "ECB", Cipher.DECRYPT_MODE, null, Arrays.copyOf(cipherKey, keyLength));
		if (checkValue != null && !Arrays.equals(Arrays.copyOf(checkValueOf(key), checkLength),
				Arrays.copyOf(checkValue, checkLength))) {
			return error(HARD_CHECK_VALUE, 0);
		}
		keys.put(name, key);
		return 0;
	}

	private static int checkValue(String name, byte[] buffer, int length) {
		if (!keys.containsKey(name)) {
			return error(HARD_NO_KEY, 0);
		}
		int count = Math.min(length, 8);
		System.arraycopy(checkValueOf(keys.get(name)), 0, buffer, 0, count);
		return count;
	}

	private static byte[] checkValueOf(byte[] key) {
		return crypt(key, "ECB", Cipher.ENCRYPT_MODE, null, new byte[8]);
	}

	private static byte[] crypt(byte[] key, String mode, int direction, byte[] iv, byte[] data) {
		try {
			boolean single = key.length == 8;
			byte[] material = single || key.length == 24 ? key : Arrays.copyOf(key, 24);
			if (key.length == 16) {
				System.arraycopy(key, 0, material, 16, 8);
			}
			String algorithm = single ? "DES" : "DESede";
			Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/NoPadding");
			SecretKeySpec keySpec = new SecretKeySpec(material, algorithm);
			if (mode.equals("ECB")) {
				cipher.init(direction, keySpec);
			} else {
				cipher.init(direction, keySpec, new IvParameterSpec(iv));
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String master(int masterKeyID) {
		return "master " + masterKeyID;
	}

	private static String user(int masterKeyID, int userKeyID) {
		return "user " + masterKeyID + "/" + userKeyID;
	}

	private static int error(int hardware, int software) {
		return -((hardware << 16) | software);
	}
}
