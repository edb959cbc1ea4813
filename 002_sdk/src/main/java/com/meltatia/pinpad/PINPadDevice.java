/*
 * Declares the PIN pad's calls: opening and closing, the display and PIN-length limits, key
 * loading, encryption and MACs, and PIN entry. PIN entry comes in two forms. listenFor… returns at
 * once and hands a PINPadOperationResult to the OperationListener, while waitFor… blocks and
 * returns it. cancelRequest ends an entry that is running.
 */
package com.meltatia.pinpad;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;

/**
 * The terminal's PIN pad. Each call throws DeviceException on a fault; a PIN entry reports its
 * result as a PINPadOperationResult.
 */
public interface PINPadDevice {
	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	void showText(int nLineIndex, String message) throws DeviceException;

	void showText(int nLineIndex, String message, boolean voicePrompt) throws DeviceException;

	void clearText() throws DeviceException;

	/**
	 * The tests accept 4 to 14 digits on the default pad and at most 13 on pad type 2; a minimum
	 * above the maximum is refused.
	 */
	void setPINLength(int minLen, int maxLen) throws DeviceException;

	String getSN() throws DeviceException;

	byte[] getRandom(int length) throws DeviceException;

	void updateUserKey(int nMasterKeyID, int nUserKeyType, byte[] bufCipherNewUserKey,
			int checkType, byte[] checkValue) throws DeviceException;

	void updateUserKey(int nMasterKeyID, int nUserKeyType, byte[] bufCipherNewUserKey)
			throws DeviceException;

	void updateMasterKey(int masterKeyID, byte[] oldKey, byte[] newKey) throws DeviceException;

	byte[] encryptData(KeyInfo keyInfo, byte[] bufPlain) throws DeviceException;

	byte[] calculateMac(KeyInfo keyInfo, int nMACFlag, byte[] arrayData) throws DeviceException;

	void listenForPinBlock(KeyInfo keyInfo, String pan, boolean voicePrompt,
			OperationListener listener, int timeout) throws DeviceException;

	PINPadOperationResult waitForPinBlock(KeyInfo keyInfo, String pan, boolean voicePrompt,
			int timeout) throws DeviceException;

	void listenForOfflinePin(boolean voicePrompt, OperationListener listener, int timeout)
			throws DeviceException;

	PINPadOperationResult waitForOfflinePin(boolean voicePrompt, int timeout)
			throws DeviceException;
}
