/*
 * Adds calls to PINPadDevice: key loading checked against a check value with a chosen algorithm,
 * reading check values and key status, and encryption and MAC verification with extra parameters.
 * The tests reach it by casting the PINPadDevice instance.
 */
package com.meltatia.pinpad.extend;

import com.meltatia.DeviceException;
import com.meltatia.pinpad.KeyInfo;
import com.meltatia.pinpad.PINPadDevice;

/**
 * The PIN pad's further calls: keys loaded with a check value, check values and key status,
 * encryption with a mode, response MACs and the PIN pad's GUI.
 */
public interface PINPadExtendDevice extends PINPadDevice {
	void updateMasterKeyWithCheck(int masterKeyID, byte[] cipherNewMasterKey, byte[] checkValue,
			int algoCheckValue) throws DeviceException;

	void updateUserKeyWithCheck(int masterKeyID, int userKeyID, byte[] cipherNewUserKey,
			int userKeyType, byte[] checkValue, int algoCheckValue) throws DeviceException;

	/**
	 * mode picks the block mode, with 1 as CBC and 3 as OFB in the tests, using an IV of IVLen
	 * bytes. The two-argument encryptData is ECB.
	 */
	byte[] encryptData(KeyInfo keyInfo, byte[] plain, int mode, byte[] IV, int IVLen)
			throws DeviceException;

	void updateUserKey(int masterKeyID, int userKeyID, byte[] cipherNewUserKey, int checkType,
			byte[] checkValue, KeyInfo keyInfo) throws DeviceException;

	byte[] getMasterKeyCheckValue(int masterKeyID, int algoCheckValue) throws DeviceException;

	byte[] getSessionKeyCheckValue(int masterKeyID, int userKeyID, int algoCheckValue)
			throws DeviceException;

	/**
	 * A MAC that does not match returns false; other faults still throw.
	 */
	boolean verifyResponseMac(KeyInfo keyInfo, byte[] plainData, int macFlag, byte[] macData,
			int nDirection) throws DeviceException;

	boolean setGUIConfiguration(int nFlag, byte[] configData) throws DeviceException;

	boolean setGUIConfiguration(String key, String value) throws DeviceException;

	int getMkStatus(int mkId) throws DeviceException;

	int getSkStatus(int mkId, int skID) throws DeviceException;

	int getDukptStatus(int dukptID, byte[] KSNBuf) throws DeviceException;
}
