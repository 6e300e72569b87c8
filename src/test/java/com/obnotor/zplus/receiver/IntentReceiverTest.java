/*
 * Sends push broadcasts to the receiver class the app registered with PushManager and checks that
 * only an opened notification starts the main activity.
 */
package com.obnotor.zplus.receiver;

import static com.obnotor.zplus.TestHost.app;
import static com.obnotor.zplus.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obnotor.zplus.activities.ZPlusMainActivity;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {

	/**
	 * Setting the registered receiver class makes the intent explicit, so only that receiver gets
	 * it; idle(0) lets the broadcast be handled before the caller asserts.
	 */
	private static void push(String action) {
		// as the push service hands an intent to the receiver the app registered
		app().sendBroadcast(new Intent(action).setClass(app(), PushManager.shared().getIntentReceiver()));
		idle(0);
	}

	@Test
	public void openedNotificationStartsTheAppAndOtherPushesOnlyLog() {
		push(PushManager.ACTION_PUSH_RECEIVED);
		assertNull(shadowOf(app()).getNextStartedActivity());

		push(PushManager.ACTION_NOTIFICATION_OPENED);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(ZPlusMainActivity.class.getName(), started.getComponent().getClassName());
		// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK; masking
		// ignores whatever other flags the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
