/*
 * Plays the tutorial track through the shared player controller and, while it plays, steps an
 * image view through a timed sequence of speaker-position pictures, then moves on to the store
 * screen. onResume loads the tutorial track, sets DTS to match the headphones and starts playback.
 * The animation is driven by the player's playing-state callback rather than by the lifecycle, so
 * it starts and stops with the audio. onPause detaches the listener, pauses, clears the track and
 * cancels pending steps. The inherited _leavingActivity flag lets only the first of the proceed
 * button and track completion open the store.
 */
package com.obnotor.zplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusHeadphonesController;
import com.obnotor.zplus.controller.ZPlusPlayerController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.model.TrackVO;

import java.util.ArrayList;

public class ZPlusIntroDemoActivity extends AppBaseActivity implements ZPlusPlayerController.ZPlusPlayerListener, View.OnClickListener{

	private static final String DEBUG_TAG = "IntroDemoFragment";

	public static String BROADCAST_INTRO_DEMO_FINISHED = "com.obnotor.zplus.fragments.BROADCAST_INTRO_DEMO_FINISHED";

	private ZPlusHeadphonesController _headphonesController;
	private ZPlusStorageController _storageController;
	private ZPlusPlayerController _playerController;

	/**
	 * Index of the next step to show; reset to 0 by both startAnimationTask and stopAnimationTask.
	 */
	private int _introAnimPosition;
	/**
	 * Steps in display order, each holding a picture and how long it stays, in ms, before the next
	 * one replaces it.
	 */
	private ArrayList<IntroStep> _introAnimData;

	private ImageView _demoImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zplus_intro_demo);
		_headphonesController = ((IZPlusApplication) getApplication()).getHeadphonesController();
		_storageController = ((IZPlusApplication) getApplication()).getStorageController();
		_playerController = ((IZPlusApplication) getApplication()).getPlayerController();

		// Picture start times add up from these delays: front_left appears at 1167 ms and
		// ending_title at 25418 ms. The task ends 2000 ms later, at 27418 ms, leaving ending_title
		// on screen.
		_introAnimData = new ArrayList<IntroStep>();
		_introAnimData.add(new IntroStep(1167, R.drawable.opening_screen));
		_introAnimData.add(new IntroStep(1845, R.drawable.front_left));
		_introAnimData.add(new IntroStep(1675, R.drawable.front_right));
		_introAnimData.add(new IntroStep(1666, R.drawable.center));
		_introAnimData.add(new IntroStep(3050, R.drawable.left_side_surround));
		_introAnimData.add(new IntroStep(3187, R.drawable.right_side_surround));
		_introAnimData.add(new IntroStep(1545, R.drawable.left_rear));
		_introAnimData.add(new IntroStep(1888, R.drawable.right_rear));
		_introAnimData.add(new IntroStep(2583, R.drawable.left_front_height));
		_introAnimData.add(new IntroStep(2694, R.drawable.right_front_height));
		_introAnimData.add(new IntroStep(2118, R.drawable.left_rear_height));
		_introAnimData.add(new IntroStep(2000, R.drawable.right_rear_height));
		_introAnimData.add(new IntroStep(2000, R.drawable.ending_title));

		_demoImageView = (ImageView) findViewById(R.id.demoImageView);

		final Button buttonProceedDemo = (Button) findViewById(R.id.buttonProceedIntroDemo);
		buttonProceedDemo.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		final Intent intent = new Intent(this, ZPlusIntroVideoActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		_playerController.addPlayerListener(this);
		// Set on every resume because onPause clears the track.
		_playerController.setTrackVO(_storageController.getTutorialTrack());

		if (_headphonesController.getDTSAvailable()) {
			_playerController.setDTSActive(true);
		} else {
			_playerController.setDTSActive(false);
		}

		// The animation is not started here; it begins when the player reports a playing state
		// through onChangedPlayingState.
		_playerController.play();
	}

	@Override
	public void onPause() {
		super.onPause();
		// With the listener removed first, the pause below no longer reports back here, so
		// stopAnimationTask has to be called explicitly at the end.
		_playerController.removePlayerListener(this);
		if (_playerController.getIsPlaying()) {
			_playerController.pause();
		}

		_playerController.setTrackVO(null);

		stopAnimationTask();
	}

	@Override
	public void onClick(View v) {
		String buttonName = "";
		switch (v.getId()) {
			case R.id.buttonProceedIntroDemo:
				buttonName = "buttonProceedIntroDemo";

				// Without this guard a double tap, or a tap racing track completion, would open
				// the store twice.
				if (!this._leavingActivity) {
					this._leavingActivity = true;
					_playerController.pause();
					_playerController.setTrackVO(null);

					final Intent intent = new Intent(this, ZPlusStoreActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			default:
				break;
		}

		Log.d(DEBUG_TAG, "onClick " + buttonName);
	}

	/**
	 * Created with the activity, so it posts to the main thread, where the image view may be
	 * changed.
	 */
	Handler animationHandler = new Handler();

	Runnable animationHandlerTask = new Runnable() {
		@Override
		public void run() {
			// Each run schedules itself for after the current step's time, then shows that step's
			// picture. Position 0 shows opening_screen and the next run comes 1167 ms later. Once
			// the position reaches the 13 entries, nothing more is posted and the last picture
			// stays.
			if (_introAnimPosition < _introAnimData.size()) {
				Log.d(DEBUG_TAG, "animationHandlerTask current position:" + _introAnimPosition);
				int ms = _introAnimData.get(_introAnimPosition).time;
				animationHandler.postDelayed(animationHandlerTask, ms);
				_demoImageView.setImageResource(_introAnimData.get(_introAnimPosition).resourceId);
				_introAnimPosition++;
			} else {
				Log.d(DEBUG_TAG, "animationHandlerTask end");
				stopAnimationTask();
			}

		}
	};

	private void startAnimationTask() {
		Log.d(DEBUG_TAG, "startRepeatingTask");
		// Every start begins at the first step, so after a pause the sequence starts over.
		_introAnimPosition = 0;

		// check for dts availability
		if (_headphonesController.getDTSAvailable()) {
			// Run directly, so the first picture appears at once instead of after a delay.
			animationHandlerTask.run();
		} else {
			// show info screen 'without' dts demo
			_demoImageView.setImageResource(R.drawable.ending_title);
		}

	}

	private void stopAnimationTask() {
		Log.d(DEBUG_TAG, "stopRepeatingTask");
		_introAnimPosition = 0;
		// Passing null removes every pending post on this handler, including the next animation
		// step.
		animationHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onTrackChanged(ZPlusPlayerController player, TrackVO trackVO) {
	}

	@Override
	public boolean shouldRewindOnSwitchingDTSMode(ZPlusPlayerController player, TrackVO track, boolean dtsEnabled) {
		// Asks the player to rewind whenever DTS mode is switched during this track.
		return true;
	}

	@Override
	public void onChangedPlayingState(ZPlusPlayerController player, boolean isPlaying) {
		Log.d(DEBUG_TAG, "onChangedPlayingState");
		if (isPlaying) {
			startAnimationTask();
		} else {
			stopAnimationTask();
		}

	}

	@Override
	public boolean shouldPlayNextTrackAfterCompletion(final ZPlusPlayerController player, final TrackVO completedTrack, final boolean playlistComplete) {
		// Completion of the tutorial track ends the demo: the animation stops and the store opens,
		// unless the button already did so. Returning false declines playing a next track.
		stopAnimationTask();

		if (!this._leavingActivity) {
			this._leavingActivity = true;
			_playerController.setTrackVO(null);

			final Intent intent = new Intent(this, ZPlusStoreActivity.class);
			startActivity(intent);
			finish();
		}

		return false;
	}

	@Override
	public void onFailedToOpenStereoFile(final ZPlusPlayerController player, final TrackVO trackVO) {
	}

	@Override
	public void onFailedToOpenDTSFile(final ZPlusPlayerController player, final TrackVO trackVO) {
	}

	/**
	 * One animation step: a drawable id and the ms it stays visible.
	 */
	private class IntroStep {
		public int time;
		public int resourceId;

		public IntroStep(final int time, final int resourceId) {
			this.time = time;
			this.resourceId = resourceId;
		}
	}

	@Override
	public void onPlayListChanged(ZPlusPlayerController player) {
	}
}
