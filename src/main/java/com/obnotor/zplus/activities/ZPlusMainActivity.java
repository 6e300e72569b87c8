/*
 * Launch screen that starts Crashlytics and flags voucher validation when opened with intent data.
 * After 1500 ms it opens the intro video on first start, or the store otherwise, and finishes
 * itself. The timer task runs on the timer's own background thread. Destroying the activity
 * cancels the timer, so leaving early opens nothing.
 */
package com.obnotor.zplus.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusVoucherController;

import java.util.Timer;
import java.util.TimerTask;

public class ZPlusMainActivity extends AppBaseActivity {

	private static final String DEBUG_TAG = "ZPlusMainActivity";
	private Context _context;
	private ZPlusVoucherController _voucherController;
	private Timer _timer;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// instance initiation of the Crashlytics singleton
		Crashlytics.start(this);

		_context = this;
		final IZPlusApplication app = (IZPlusApplication) getApplication();
		_voucherController = ((IZPlusApplication) getApplication()).getVoucherController();

		setContentView(R.layout.activity_zplus_main);

		// -- IF STARTED WITH INTENT DATA, FLAG VOUCHER VALIDATION
		final Uri data = getIntent().getData();
		if (data != null) {
			Log.d(DEBUG_TAG, "onCreate voucherValidation");
			_voucherController.setVoucherValidation(true);
		}

		// true makes the timer thread a daemon, so it does not keep the process alive.
		_timer = new Timer(true);
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (app.getIsFirstStart()) {
					startIntro();
				} else {
					startStore();
				}

				// Cancelled inside the first run, so the 1 ms repeat period in the schedule call
				// never fires a second time.
				_timer.cancel();
				_timer.purge();
			}
		};
		// 1500 ms delay before the first run; the 1 ms period has no effect because the task
		// cancels the timer.
		_timer.schedule(timerTask, 1500, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// leaving within the 1500 ms opens nothing afterwards
		_timer.cancel();
	}

	private void startIntro() {

		final Intent intentIntro = new Intent(_context, ZPlusIntroVideoActivity.class);
		startActivity(intentIntro);
		finish();
	}

	private void startStore() {
		final Intent intentStore = new Intent(_context, ZPlusStoreActivity.class);
		startActivity(intentStore);
		finish();
	}

}
