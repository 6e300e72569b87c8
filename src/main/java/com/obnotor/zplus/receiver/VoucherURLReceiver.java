/*
 * Logs every broadcast it receives under a fixed tag and does nothing else.
 */
package com.obnotor.zplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VoucherURLReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("VoucherURLReceiver", "VoucherURLReceiver");
	}
}
