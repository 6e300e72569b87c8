/*
 * Plays a video bundled in the assets in full screen, then opens the config screen. Each onResume
 * creates a new MediaPlayer with this activity as its listener and posts two tasks on one handler:
 * playVideo after 1000 ms and hiding the overlay action bar after 2000 ms. onPause releases the
 * player and drops every pending post on that handler. playVideo prepares the player and fits the
 * surface to the video's aspect ratio; onPrepared starts playback. A tap on the video shows the
 * action bar for another two seconds, and Done or completion opens the config screen.
 */
package com.obnotor.zplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.alletra.ZPlus.R;

public class ZPlusIntroVideoDisplayActivity extends AppBaseActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

	private static final String DEBUG_TAG = "ZPlusIntroVideoDisplayActivity";

	private Context _context;

	private SurfaceView _videoSurfaceView;
	private MediaPlayer _mediaPlayer;
	private View _actionBar;
	private SurfaceHolder _surfaceHolder;
	private Runnable _videoControlsHideRunnable;
	private Handler _videoControlsHideDelayHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features and flags are set before super.onCreate and setContentView, since title
		// features can only be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_zplus_intro_videoscreen);
		_context = this;

		_actionBar = findViewById(R.id.includedActionbarIntroVideo);

		_videoSurfaceView = (SurfaceView) findViewById(R.id.videoSurfaceView1);
		_videoSurfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_actionBar.getVisibility() == View.INVISIBLE) {
					_actionBar.setVisibility(View.VISIBLE);
					// Uses the same handler as playback, so onPause also cancels this pending
					// hide.
					_videoControlsHideDelayHandler.postDelayed(_videoControlsHideRunnable, 2000);
				}

			}
		});
		_videoSurfaceView.getHolder().setFixedSize(176, 144);

		setupActionBar();

		// Assigned after the click listener is attached, but taps are only handled after onCreate
		// returns, so the field is set by then.
		_videoControlsHideRunnable = new Runnable() {
			@Override
			public void run() {
				_actionBar.setVisibility(View.INVISIBLE);
			}
		};
	}

	private void setupActionBar() {
		Button doneButton = (Button) findViewById(R.id.actionBarDoneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishVideo();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onPause releases the player, so each resume plays with a new one.
		_mediaPlayer = new MediaPlayer();
		_mediaPlayer.setOnErrorListener(this);
		_mediaPlayer.setOnBufferingUpdateListener(this);
		_mediaPlayer.setOnCompletionListener(this);
		_mediaPlayer.setOnPreparedListener(this);
		_mediaPlayer.setScreenOnWhilePlaying(true);

		// Playback starts 1000 ms after resume, on the handler whose callbacks onPause removes.
		_videoControlsHideDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				playVideo();
			}
		}, 1000);

		// Hides the action bar 2000 ms after resume, one second after playback is scheduled.
		_videoControlsHideDelayHandler.postDelayed(_videoControlsHideRunnable, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A released player cannot be used again, which is why onResume builds a new one.
		_mediaPlayer.release();
		_videoControlsHideDelayHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Fits the video inside the surface's current size, keeping its aspect ratio. For a 1280x800
	 * surface and a 1280x720 video, ratio_width is 1.0 and ratio_height is about 1.11. That takes
	 * the else branch: width 1280, height 1280 / 1.78 = 720. The video dimensions are floats, so
	 * the divisions are not integer-truncated.
	 */
	private void handleAspectRatio() {
		int surfaceView_Width = _videoSurfaceView.getWidth();
		int surfaceView_Height = _videoSurfaceView.getHeight();

		float video_Width = _mediaPlayer.getVideoWidth();
		float video_Height = _mediaPlayer.getVideoHeight();

		float ratio_width = surfaceView_Width / video_Width;
		float ratio_height = surfaceView_Height / video_Height;
		float aspectratio = video_Width / video_Height;

		ViewGroup.LayoutParams layoutParams = _videoSurfaceView.getLayoutParams();

		if (ratio_width > ratio_height) {
			layoutParams.width = (int) (surfaceView_Height * aspectratio);
			layoutParams.height = surfaceView_Height;
		} else {
			layoutParams.width = surfaceView_Width;
			layoutParams.height = (int) (surfaceView_Width / aspectratio);
		}

		_videoSurfaceView.setLayoutParams(layoutParams);
	}

	private void finishVideo() {
		// Starts the config screen without finishing this activity.
		Intent configIntent = new Intent(_context, ZPlusIntroConfigActivity.class);
		startActivity(configIntent);
	}

	private void playVideo() {

		try {
			// Offset and length are passed because an asset's descriptor may cover a region of a
			// larger file.
			AssetFileDescriptor afd = getAssets().openFd("hans_app_hpx_video_v3_final_720.m4v");
			// Returns the player to the idle state, in which setDataSource is allowed.
			_mediaPlayer.reset();
			_mediaPlayer.setDisplay(_videoSurfaceView.getHolder());
			_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			// Playback is started in onPrepared, not here.
			_mediaPlayer.prepare();

			handleAspectRatio();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(DEBUG_TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.d(DEBUG_TAG, "surfaceCreated called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(DEBUG_TAG, "surfaceDestroyed called");
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(DEBUG_TAG, "onPrepared called");
		_mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.d(DEBUG_TAG, "onCompletion called");
		// The end of the video leads straight to the config screen, as the Done button does.
		finishVideo();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		Log.d(DEBUG_TAG, "onBufferingUpdate called --->   percent:" + percent);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.e(DEBUG_TAG, "onError---> what:" + what + "   extra:" + extra);
		// Stops and releases the player that reported the error. Returning true marks the error
		// handled, so MediaPlayer does not go on to call onCompletion.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}

		return true;
	}
}
