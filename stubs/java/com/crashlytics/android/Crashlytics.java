/*
 * Stand-in for the Crashlytics crash reporting service, which can't be had here. It reports
 * nothing; start() only notes that the app asked for crash reporting.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
		Log.d("Crashlytics", "start (stand-in: no crash reports are sent)");
	}
}
