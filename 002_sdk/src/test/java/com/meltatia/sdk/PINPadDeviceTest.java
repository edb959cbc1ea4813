/*
 * Exercises the PIN pad through PINPadInterface's keyIn, pressCancel and getLine, which let a test
 * type digits, press cancel and read back the display. Before each test the pad is opened and
 * master key 1 and two user keys are loaded. After each test the pad is closed, so every test must
 * leave the pad open. Expected outputs are computed locally with the JDK's triple-DES cipher and
 * compared byte for byte, and refusals are checked by their DeviceException code through
 * assertCode.
 */
package com.meltatia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.IntentFilter;

import com.brarovik.pinpadui.receiver.PINPadStatusReceiver;
import com.meltatia.DeviceException;
import com.meltatia.OperationResult;
import com.meltatia.jniinterface.PINPadInterface;
import com.meltatia.pinpad.KeyInfo;
import com.meltatia.pinpad.PINPadOperationResult;
import com.meltatia.pinpad.extend.PINPadExtendDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PINPadDeviceTest {
	/**
	 * Each key is double length (16 bytes); des() expands it to K1 K2 K1 for the JDK cipher.
	 */
	static final byte[] MASTER_KEY = bytes("0123456789ABCDEFFEDCBA9876543210");
	static final byte[] PIN_KEY = bytes("1111111111111111AAAAAAAAAAAAAAAA");
	static final byte[] DATA_KEY = bytes("2222222222222222BBBBBBBBBBBBBBBB");
	/**
	 * keyType 2 and 4 name user keys under master key 1. keyIDs 0 and 1 are the slots that
	 * openAndLoadKeys fills with PIN_KEY and DATA_KEY.
	 */
	static final KeyInfo PIN_KEY_INFO = new KeyInfo(2, 1, 0, 4);
	static final KeyInfo DATA_KEY_INFO = new KeyInfo(4, 1, 1, 4);
	static final String PAN = "4000001234567899";

	private final PINPadExtendDevice pad = (PINPadExtendDevice) PINPadDeviceImpl.getInstance();
	/**
	 * Collects the results that listeners hand over on the pad's working thread; poll with a
	 * timeout lets a test wait for them.
	 */
	private final BlockingQueue<OperationResult> results = new LinkedBlockingQueue<>();

	@Before
	public void openAndLoadKeys() throws Exception {
		pad.open();
		// The old and new key are both MASTER_KEY, so slot 1 holds MASTER_KEY at the start of each
		// test; a wrong old key would be refused.
		pad.updateMasterKey(1, MASTER_KEY, MASTER_KEY);
		// User keys are passed encrypted under the master key with ECB.
		pad.updateUserKey(1, 0, des("ECB", MASTER_KEY, PIN_KEY, null));
		pad.updateUserKey(1, 1, des("ECB", MASTER_KEY, DATA_KEY, null));
	}

	@After
	public void close() throws Exception {
		pad.close();
	}

	@Test
	public void openTwiceOrCloseTwiceIsRefusedAndOnlyIdZeroOpens() throws Exception {
		// open on an open pad and close on a closed pad both give -1 (wrong state). A logical ID
		// other than 0 gives -7.
		assertCode(-1, pad::open);
		pad.close();
		assertCode(-1, pad::close);
		assertCode(-7, () -> pad.open(1));
		// Reopening leaves the pad open for the @After close, which would otherwise fail with -1.
		pad.open(0);
	}

	@Test
	public void showTextAndClearText() throws Exception {
		pad.showText(0, "Enter PIN");
		assertArrayEquals("Enter PIN".getBytes(), PINPadInterface.getLine(0));
		pad.clearText();
		assertEquals(0, PINPadInterface.getLine(0).length);
		assertCode(-7, () -> pad.showText(2, "x"));
	}

	@Test
	public void typeTwoPadMapsChineseTextTakesEightByteBlocksAndThirteenDigits() throws Exception {
		// wp.pinpad.type selects the pad model; type 2 changes the text encoding, the block size
		// and the PIN length limit.
		ShadowSystemProperties.override("wp.pinpad.type", "2");
		pad.showText(1, "请输入A");
		// The three characters of 请输入 map to the pad's codes 0x80 to 0x82, while ASCII passes
		// through unchanged.
		assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0x81, (byte) 0x82, 'A'}, PINPadInterface.getLine(1));
		pad.showText(0, "中A");
		// A character outside that mapped set prints as '?'.
		assertArrayEquals(new byte[] {'?', 'A'}, PINPadInterface.getLine(0));
		assertCode(-7, () -> pad.encryptData(DATA_KEY_INFO, new byte[16]));
		assertCode(-7, () -> pad.setPINLength(4, 14));
		pad.setPINLength(4, 13);
	}

	@Test
	public void setPINLengthBoundsAndTheirEffect() throws Exception {
		pad.setPINLength(4, 14);
		assertCode(-7, () -> pad.setPINLength(3, 8));
		assertCode(-7, () -> pad.setPINLength(8, 6));
		assertCode(-7, () -> pad.setPINLength(4, 15));
		pad.setPINLength(4, 6);
		// Seven digits against a maximum of 6 end the entry with result code -2 rather than an
		// exception.
		PINPadInterface.keyIn("1234567");
		assertEquals(-2, pad.waitForPinBlock(PIN_KEY_INFO, PAN, false, 1000).getResultCode());
		pad.setPINLength(4, 12);
	}

	@Test
	public void getSN() throws Exception {
		assertEquals("PP0001234567", pad.getSN());
	}

	@Test
	public void keyLoadingAndCheckValues() throws Exception {
		byte[] macKey = bytes("3333333333333333CCCCCCCCCCCCCCCC");
		byte[] cipherMacKey = des("ECB", MASTER_KEY, macKey, null);
		// checkType 1 sends the key's check value: eight zero bytes encrypted under the key, as
		// checkValue builds it.
		pad.updateUserKey(1, 2, cipherMacKey, 1, checkValue(macKey));
		pad.updateUserKeyWithCheck(1, 2, cipherMacKey, 2, checkValue(macKey), 0);
		// checkType 0 with a null check value loads the key without a check.
		pad.updateUserKey(1, 2, cipherMacKey, 0, null, DATA_KEY_INFO);
		assertArrayEquals(checkValue(macKey), pad.getSessionKeyCheckValue(1, 2, 0));
		assertArrayEquals(checkValue(MASTER_KEY), pad.getMasterKeyCheckValue(1, 0));
		// Status 1 means a loaded key. An empty slot, such as a session key under master key 7,
		// gives 0.
		assertEquals(1, pad.getMkStatus(1));
		assertEquals(1, pad.getSkStatus(1, 2));
		assertEquals(0, pad.getSkStatus(7, 0));
		assertEquals(0, pad.getDukptStatus(0, new byte[10]));

		byte[] newMaster = bytes("00112233445566778899AABBCCDDEEFF");
		// Slot 3 is set to MASTER_KEY first so that the new master key can be sent encrypted under
		// it.
		pad.updateMasterKey(3, MASTER_KEY, MASTER_KEY);
		pad.updateMasterKeyWithCheck(3, des("ECB", MASTER_KEY, newMaster, null), checkValue(newMaster), 0);
		assertArrayEquals(checkValue(newMaster), pad.getMasterKeyCheckValue(3, 0));
	}

	@Test
	public void wrongCheckValueOrOldKeyIsRefused() {
		// The code -(0x24 << 16) carries hardware code 0x24 and software code 0.
		// AbstractDevice.throwsExceptionByErrorResult turns this into hardware code -0x24, looks
		// up 0x24 in ERROR_HARD_INFOS and appends that text to the message.
		DeviceException e = assertCode(-(0x24 << 16),
				() -> pad.updateUserKey(1, 2, des("ECB", MASTER_KEY, PIN_KEY, null), 1, new byte[4]));
		assertTrue(e.getMessage().contains("wrong check value of session key"));
		assertCode(-(0x24 << 16), () -> pad.updateMasterKeyWithCheck(1, MASTER_KEY, new byte[4], 0));
		// A wrong old key gives hardware code 0x22. A 5-byte new key breaks the 8, 16 or 24 byte
		// rule and gives -7.
		assertCode(-(0x22 << 16), () -> pad.updateMasterKey(1, PIN_KEY, MASTER_KEY));
		assertCode(-7, () -> pad.updateMasterKey(1, MASTER_KEY, new byte[5]));
	}

	@Test
	public void encryptDataBothForms() throws Exception {
		byte[] plain = bytes("0102030405060708");
		byte[] iv = bytes("A1A2A3A4A5A6A7A8");
		// Without a mode the data is encrypted in ECB; mode 1 is CBC and mode 3 is OFB, each with
		// the 8-byte IV.
		assertArrayEquals(des("ECB", DATA_KEY, plain, null), pad.encryptData(DATA_KEY_INFO, plain));
		assertArrayEquals(des("CBC", DATA_KEY, plain, iv), pad.encryptData(DATA_KEY_INFO, plain, 1, iv, 8));
		assertArrayEquals(des("OFB", DATA_KEY, plain, iv), pad.encryptData(DATA_KEY_INFO, plain, 3, iv, 8));
		// Mode 4, keyType 6 and algorithm 6 are each outside the accepted values and give -7.
		assertCode(-7, () -> pad.encryptData(DATA_KEY_INFO, plain, 4, iv, 8));
		assertCode(-7, () -> pad.encryptData(new KeyInfo(6, 1, 1, 4), plain));
		assertCode(-7, () -> pad.encryptData(new KeyInfo(4, 1, 1, 6), plain));
	}

	@Test
	public void keyIdTwoIsRefusedOnAnExternalPad() {
		// Terminal type 0 uses an external pad, which has no key ID 2 and so gives -2 (not
		// supported). ID 3 is outside 0 to 2 and gives -7.
		ShadowSystemProperties.override("wp.terminal.type", "0");
		assertCode(-2, () -> pad.encryptData(new KeyInfo(4, 1, 2, 4), new byte[8]));
		assertCode(-7, () -> pad.encryptData(new KeyInfo(4, 1, 3, 4), new byte[8]));
	}

	@Test
	public void calculateMacAndVerifyResponseMac() throws Exception {
		byte[] data = "AMOUNT=000000001000".getBytes();
		// The 19 data bytes are zero-padded to three 8-byte blocks and CBC-encrypted with a zero
		// IV; the last block is the MAC.
		byte[] padded = Arrays.copyOf(data, 24);
		byte[] chain = des("CBC", DATA_KEY, padded, new byte[8]);
		byte[] mac = Arrays.copyOfRange(chain, 16, 24);
		// Flags 1, 2, 3 and 919 all give this same MAC; flag 0 is refused.
		for (int flag : new int[] {1, 2, 3, 919}) {
			assertArrayEquals(mac, pad.calculateMac(DATA_KEY_INFO, flag, data));
		}
		assertCode(-7, () -> pad.calculateMac(DATA_KEY_INFO, 0, data));
		assertTrue(pad.verifyResponseMac(DATA_KEY_INFO, data, 2, mac, 0));
		mac[0] ^= 1;
		assertFalse(pad.verifyResponseMac(DATA_KEY_INFO, data, 2, mac, 0));
	}

	@Test
	public void waitForPinBlockGivesAnIsoFormatZeroBlock() throws Exception {
		PINPadInterface.keyIn("1234");
		PINPadOperationResult result = pad.waitForPinBlock(PIN_KEY_INFO, PAN, false, 2000);
		assertEquals(1, result.getResultCode());
		// Decrypting with PIN_KEY gives the clear PIN block, which is the PIN field XOR the PAN
		// field.
		byte[] clear = des(Cipher.DECRYPT_MODE, "ECB", PIN_KEY, result.getPINBlock(), null);
		// The PIN field is control nibble 0, then length 4, then the digits, then F padding.
		byte[] expected = bytes("041234FFFFFFFFFF");
		// The PAN field is four zeros followed by the 12 PAN digits left of the check digit; for
		// 4000001234567899 that is 000123456789.
		byte[] panField = bytes("0000000123456789");
		for (int i = 0; i < 8; i++) {
			expected[i] ^= panField[i];
		}
		assertArrayEquals(expected, clear);
	}

	@Test
	public void listenForPinBlockPendingTimeoutCancelKeyAndCancelRequest() throws Exception {
		pad.listenForPinBlock(PIN_KEY_INFO, PAN, false, results::add, 2000);
		// While a listened entry runs, other calls and a second entry are refused as busy (-3).
		assertCode(-3, () -> pad.showText(0, "busy"));
		assertCode(-3, () -> pad.waitForPinBlock(PIN_KEY_INFO, PAN, false, 100));
		PINPadInterface.keyIn("9876");
		assertEquals(1, results.poll(5, TimeUnit.SECONDS).getResultCode());

		pad.listenForPinBlock(PIN_KEY_INFO, PAN, false, results::add, 100);
		// No digits are keyed within 100 ms, so the listener gets the timeout result -4.
		assertEquals(-4, results.poll(5, TimeUnit.SECONDS).getResultCode());

		PINPadInterface.pressCancel();
		// The cancel key pressed before the wait ends this entry with result 2.
		assertEquals(2, pad.waitForPinBlock(PIN_KEY_INFO, PAN, false, 1000).getResultCode());

		// With no entry running, cancelRequest gives -4.
		assertCode(-4, pad::cancelRequest);
		pad.listenForPinBlock(PIN_KEY_INFO, PAN, false, results::add, 2000);
		pad.cancelRequest();
		PINPadInterface.keyIn("1234");
		PINPadOperationResult cancelled = (PINPadOperationResult) results.poll(5, TimeUnit.SECONDS);
		assertEquals(2, cancelled.getResultCode());
		assertNull(cancelled.getPINBlock());
		// The cancel ended that entry only.
		PINPadInterface.keyIn("1234");
		assertEquals(1, pad.waitForPinBlock(PIN_KEY_INFO, PAN, false, 1000).getResultCode());
	}

	@Test
	public void setGUIConfigurationWithFlagAndData() throws Exception {
		assertTrue(pad.setGUIConfiguration(0, new byte[] {1}));
		assertCode(-7, () -> pad.setGUIConfiguration(-1, new byte[] {1}));
	}

	@Test
	@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
	public void setGUIConfigurationWithKeyAndValueReachesThePINPadUI() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The key and value form takes its Android context from POSTerminalImpl, so the context is
		// set before the call.
		POSTerminalImpl.getInstance(context);
		context.registerReceiver(new PINPadStatusReceiver(), new IntentFilter(PINPadStatusReceiver.ACTION),
				Context.RECEIVER_EXPORTED);
		assertTrue(pad.setGUIConfiguration("sound", "true"));
		assertTrue(PINPadStatusReceiver.getSettings().getBoolean("sound"));
	}

	/**
	 * Like Runnable, but may throw checked exceptions, so pad::open and lambdas around device
	 * calls fit.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Expects a DeviceException with the given code and returns it so the message can be checked.
	 * Any other exception becomes an AssertionError, and no exception at all fails the test.
	 */
	static DeviceException assertCode(int code, Call call) {
		try {
			call.run();
		} catch (DeviceException e) {
			assertEquals(code, e.getCode());
			return e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// fail throws, so the null return only satisfies the compiler.
		fail("no DeviceException " + code);
		return null;
	}

	static byte[] checkValue(byte[] key) throws Exception {
		return des("ECB", key, new byte[8], null);
	}

	/** Triple DES with a double-length key, as the pad keeps it. */
	static byte[] des(String mode, byte[] key, byte[] data, byte[] iv) throws Exception {
		return des(Cipher.ENCRYPT_MODE, mode, key, data, iv);
	}

	static byte[] des(int direction, String mode, byte[] key, byte[] data, byte[] iv) throws Exception {
		// NoPadding means the data must be a whole number of 8-byte blocks, so callers pad it
		// themselves.
		Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
		// The 16-byte key is copied into 24 bytes and its first 8 bytes are repeated at the end,
		// giving K1 K2 K1.
		byte[] material = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, material, 16, 8);
		SecretKeySpec keySpec = new SecretKeySpec(material, "DESede");
		if (iv == null) {
			cipher.init(direction, keySpec);
		} else {
			cipher.init(direction, keySpec, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	/**
	 * Two hex digits make one byte, so "A1" parses to 161 and casts to -95; a trailing odd digit
	 * is ignored.
	 */
	static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
