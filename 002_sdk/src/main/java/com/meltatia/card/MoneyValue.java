package com.meltatia.card;

/**
 * The content of a Mifare value block: the money and the user's data byte stored beside it.
 */
public class MoneyValue {
	private final byte[] userData;
	private final int money;

	public MoneyValue(byte[] userData, int money) {
		// The array is kept as passed, so a later change by the caller shows here.
		this.userData = userData;
		this.money = money;
	}

	public byte[] getUserData() {
		return userData;
	}

	public int getMoney() {
		return money;
	}
}
