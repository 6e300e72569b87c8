/*
 * Waits for the user to turn the device sideways, then opens the full-screen intro video; the
 * proceed button goes to the config screen instead. Two seconds after each resume, a delayed
 * runnable enables an orientation listener. When the adjusted angle falls within THRESHOLD degrees
 * of 270, the listener disables itself and starts the video display activity. The inherited
 * _leavingActivity flag lets only the first of the rotation and the button start a screen. onPause
 * disables the listener and cancels a pending enable.
 */
package com.obnotor.zplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusPlayerController;

public class ZPlusIntroVideoActivity extends AppBaseActivity implements View.OnClickListener {

	private static final String DEBUG_TAG = "ZPlusIntroVideoActivity";
	private Context _context;
	private ZPlusPlayerController _playerController;
	OrientationEventListener _orientationListener;
	private Runnable _rotationRunnable;
	private Handler _rotationDelayHandler = new Handler();
	/**
	 * Degrees either side of 270 that still count as landscape.
	 */
	private final int THRESHOLD = 30;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		_playerController = ((IZPlusApplication) getApplication()).getPlayerController();
		setContentView(R.layout.activity_zplus_intro_video);

		final Button buttonProceedVideo = (Button) findViewById(R.id.buttonProceedIntroVideo);
		buttonProceedVideo.setOnClickListener(this);

		_orientationListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {

				// Figure out landscape orientation on devices with a "landscape" based native display;
				// an unknown orientation (lying flat) stays unknown, and the angle wraps at 360
				if (getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE && orientation != ORIENTATION_UNKNOWN)
					orientation = (orientation + 270) % 360;

				// check if device is actually hanging horizontally
				if (isLandscape(orientation) && !_leavingActivity) {
					_leavingActivity = true; // set activity locking flag
					// Disabled at once so further sensor events cannot start the video screen
					// again.
					_orientationListener.disable();
					final Intent intent = new Intent(_context, ZPlusIntroVideoDisplayActivity.class);
					startActivity(intent);
				}

			}

			@Override
			public boolean canDetectOrientation() {
				return super.canDetectOrientation();
			}
		};

		// Posted from onResume with a 2000 ms delay so a device already held sideways does not
		// jump straight to the video.
		_rotationRunnable = new Runnable() {
			@Override
			public void run() {
				_orientationListener.enable();
			}
		};
	}

	/**
	 * Works out the display's natural orientation from current rotation and configuration. At
	 * rotation 0 or 180 the current orientation is the natural one; at 90 or 270 it is the
	 * opposite. A tablet at rotation 0 showing landscape, or a phone at rotation 90 in portrait,
	 * returns LANDSCAPE; anything else returns PORTRAIT.
	 */
	public int getDeviceDefaultOrientation() {

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		final Configuration config = getResources().getConfiguration();

		final int rotation = windowManager.getDefaultDisplay().getRotation();

		return (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) ? Configuration.ORIENTATION_LANDSCAPE
				: Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stops any audio still playing from the shared player while the intro is shown.
		if (_playerController.getIsPlaying()) {
			_playerController.pause();
		}

		_rotationDelayHandler.postDelayed(_rotationRunnable, 2000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both are needed: disable stops a running listener, and removeCallbacks stops a pending
		// runnable from enabling it after the activity has left the foreground.
		_orientationListener.disable();
		_rotationDelayHandler.removeCallbacks(_rotationRunnable);
	}

	@Override
	public void onClick(View v) {
		String buttonName = "";
		switch (v.getId()) {
			case R.id.buttonProceedIntroVideo:
				buttonName = "buttonProceedIntroVideo";
				if (!this._leavingActivity) {
					this._leavingActivity = true;
					final Intent intent = new Intent(this, ZPlusIntroConfigActivity.class);
					startActivity(intent);
					// Only the config activity is started; this activity is not finished here.
					secondStartFix();
				}
				break;
			default:
				break;
		}

		Log.d(DEBUG_TAG, "onClick " + buttonName);
	}

	private void secondStartFix() {
		final IZPlusApplication app = (IZPlusApplication) getApplication();
		app.getIsFirstStart().booleanValue();
	}

	/**
	 * Accepts 270 degrees plus or minus THRESHOLD.
	 */
	private boolean isLandscape(int orientation) {
		// Inclusive range 240 to 300. A raw 0 on a landscape-native device becomes (0 + 270) % 360
		// = 270 and counts, while 310 does not.
		return orientation >= 270 - THRESHOLD && orientation <= 270 + THRESHOLD;
	}

}
