package com.brarovik.pinpadui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;

/**
 * Stand-in for the PIN pad UI app's receiver: a run registers it for
 * android.intent.action.PINPAD_STATUS_CHANGED. It keeps each setting it is sent and answers in
 * the system property wp.pinpad.ui.config.result as "token,0".
 */
public class PINPadStatusReceiver extends BroadcastReceiver {
	public static final String ACTION = "android.intent.action.PINPAD_STATUS_CHANGED";
	private static final Bundle settings = new Bundle();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"config".equals(intent.getStringExtra("cmd"))) {
			return;
		}
		Bundle extras = new Bundle(intent.getExtras());
		int token = extras.getInt("token");
		extras.remove("token");
		extras.remove("cmd");
		extras.remove("package");
		synchronized (settings) {
			settings.putAll(extras);
		}
		SystemProperties.set("wp.pinpad.ui.config.result", token + ",0");
	}

	/** For a run: every setting received so far. */
	public static Bundle getSettings() {
		synchronized (settings) {
			return new Bundle(settings);
		}
	}
}
