/*
 * Dispatches on the push broadcast's action: an opened notification launches the main screen, a
 * received push or finished registration logs its alert or APID extra, and any other action is
 * ignored.
 */
package com.obnotor.zplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnotor.zplus.activities.ZPlusMainActivity;
import com.urbanairship.push.PushManager;

/**
 * Receives the push intents. An opened notification starts the app; the others are logged.
 */
public class IntentReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG = "IntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent launch = new Intent(context, ZPlusMainActivity.class);
			// Starting an activity from a receiver's context needs a new task.
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		} else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			Log.i(DEBUG_TAG, "Push received: " + intent.getStringExtra(PushManager.EXTRA_ALERT));
		} else if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
			Log.i(DEBUG_TAG, "Registration finished: " + intent.getStringExtra(PushManager.EXTRA_APID));
		}
	}
}
