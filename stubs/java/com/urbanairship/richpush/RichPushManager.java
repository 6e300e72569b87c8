/*
 * Stand-in for Urban Airship's rich push manager. No rich push messages arrive here, so the
 * JavaScript interface the app names is never bound to a page.
 */
package com.urbanairship.richpush;

public class RichPushManager {
	public static void setJavascriptInterface(Class<? extends RichPushMessageJavaScript> javascriptInterface, String name) {
	}
}
