package com.meltatia.sdk.impl;

import android.content.Context;

/**
 * The terminal as an app sees it. The app calls getInstance(Context) first, and the devices that
 * need Android, such as the PIN pad's GUI configuration, take that context from here.
 */
public class POSTerminalImpl {
	private static POSTerminalImpl instance;
	private static Context androidContext;

	public static synchronized POSTerminalImpl getInstance(Context context) {
		// Every call replaces the stored context, even when the instance already exists.
		androidContext = context;
		if (instance == null) {
			instance = new POSTerminalImpl();
		}
		return instance;
	}

	/**
	 * Null until getInstance has been called.
	 */
	public static Context getAndoridContext() {
		return androidContext;
	}
}
