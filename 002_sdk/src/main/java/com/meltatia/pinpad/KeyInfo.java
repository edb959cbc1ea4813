package com.meltatia.pinpad;

/**
 * Names a key on the PIN pad. keyType: 1 and 5 name a key by keyID alone, 2, 3 and 4 a user key
 * under masterKeyID; keyID 0 to 2; algorithm 4, 5 or 8.
 */
public class KeyInfo {
	/**
	 * Fields are public and unchecked here. The device calls refuse out-of-range values with -7.
	 */
	public int keyType;
	public int masterKeyID;
	public int keyID;
	public int algorithm;

	public KeyInfo(int keyType, int masterKeyID, int keyID, int algorithm) {
		this.keyType = keyType;
		this.masterKeyID = masterKeyID;
		this.keyID = keyID;
		this.algorithm = algorithm;
	}
}
