/*
 * Stand-in for Amazon's in-app purchasing observer. No Amazon store is reached here.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
	private final Context _context;

	public BasePurchasingObserver(Context context) {
		_context = context;
	}
}
