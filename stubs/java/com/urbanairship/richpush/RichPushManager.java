/*
 * Stand-in for Urban Airship's rich push manager: keeps the JavaScript interface the app names.
 */
package com.urbanairship.richpush;

public class RichPushManager {
	private static Class<? extends RichPushMessageJavaScript> _javascriptInterface;
	private static String _javascriptName;

	public static void setJavascriptInterface(Class<? extends RichPushMessageJavaScript> javascriptInterface, String name) {
		_javascriptInterface = javascriptInterface;
		_javascriptName = name;
	}
}
