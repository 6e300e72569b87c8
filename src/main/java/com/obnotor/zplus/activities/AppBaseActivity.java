package com.obnotor.zplus.activities;

import android.support.v4.app.FragmentActivity;

import com.obnotor.zplus.application.IZPlusApplication;

/**
 * Base of every screen. _leavingActivity blocks a second navigation while one is under way; it is
 * cleared whenever the screen comes back to the front.
 */
public class AppBaseActivity extends FragmentActivity {

	protected boolean _leavingActivity = false;

	@Override
	protected void onResume() {
		super.onResume();
		_leavingActivity = false;
		((IZPlusApplication) getApplication()).setCurrentActivity(this);
	}
}
