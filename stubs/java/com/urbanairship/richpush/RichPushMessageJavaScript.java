/*
 * Stand-in for Urban Airship's JavaScript bridge of rich push messages (no messages arrive here).
 */
package com.urbanairship.richpush;

public class RichPushMessageJavaScript {
}
