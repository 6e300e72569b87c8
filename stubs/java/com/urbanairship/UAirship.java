/*
 * Stand-in for the Urban Airship push service, which can't be had here. takeOff keeps the
 * application so that PushManager can hand push intents to the app's receiver.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {
	private static UAirship _shared;
	private final Application _application;

	private UAirship(Application application) {
		_application = application;
	}

	public static void takeOff(Application application) {
		_shared = new UAirship(application);
	}

	public static UAirship shared() {
		return _shared;
	}

	public Application getApplicationContext() {
		return _application;
	}
}
