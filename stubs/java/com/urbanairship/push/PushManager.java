/*
 * Stand-in for Urban Airship's push manager. No push server is reached: the intent receiver that
 * the app registers is kept, and push intents (the action constants below) go to it as ordinary
 * broadcasts to that class.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;

public class PushManager {
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";

	private static final PushManager _shared = new PushManager();
	private Class<? extends BroadcastReceiver> _intentReceiver;

	public static PushManager shared() {
		return _shared;
	}

	public static void enablePush() {
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		_intentReceiver = receiver;
	}

	public Class<? extends BroadcastReceiver> getIntentReceiver() {
		return _intentReceiver;
	}
}
