/*
 * Stand-in for the Urban Airship push service, which can't be had here. takeOff reaches no push
 * server; push intents reach the app only as broadcasts to the receiver it registers with
 * PushManager.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {
	public static void takeOff(Application application) {
	}
}
