/*
 * Runs the player screen, which shows the current track title, a seek bar, play and skip buttons,
 * and a frame that swaps between a DTS cover and a stereo cover. onCreateView takes the shared
 * controllers from the application, and onViewCreated and onActivityCreated wire up the views.
 * onResume registers a headphone/DTS broadcast receiver and this fragment as player listener, and
 * onPause removes both. Mode taps, headphone broadcasts and resume all choose the cover through
 * setAudioModeIndicator. When no track is loaded or the playlist ends, a standalone screen
 * finishes its activity, but one embedded in ZPlusStoreActivity stays open.
 */
package com.obnotor.zplus.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.activities.ZPlusStoreActivity;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusHeadphonesController;
import com.obnotor.zplus.controller.ZPlusPlayerController;
import com.obnotor.zplus.controller.ZPlusSettingsController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.dialogs.ConfigurationDialogFragment;
import com.obnotor.zplus.dialogs.ZPlusSimpleDialogFragment;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.receiver.HeadphoneBroadcastReceiver;

import java.util.ArrayList;

public class ZPlusAudioPlayerFragment extends Fragment implements ZPlusPlayerController.ZPlusPlayerListener {
	private static final String DEBUG_TAG = "ZPlusAudioPlayerFragment";
	/**
	 * Milliseconds between seek bar updates while a track plays.
	 */
	private static final int INTERVAL = 250;
	
	private ZPlusPlayerController 		_playerController;
	private ZPlusStorageController 		_storageController;
	private ZPlusHeadphonesController 	_headphonesController;
	private ZPlusSettingsController _zPlusSettingsController;
	private Toast _toast;
	
	private TextView _textViewTrackTitle; 
	private SeekBar _audioSeekBar;
	
	private FrameLayout _frameAudioModeDisplay;
	private AudioPlayerModeDTSFragment _dtsCover;
	
	/**
	 * Keeps showConfigurationDialog from opening a second dialog. The dialog's finish or cancel
	 * callback clears it.
	 */
	private Boolean _configurationDialogVisible = false;
	
	/**
	 * True inside ZPlusStoreActivity. In that case the fragment never finishes the activity, and
	 * the mode toast is positioned from the screen size.
	 */
	private boolean _isEmbedded = false;
	

	
	/**
	 * onInflate can replace this layout with one from an XML attribute before onCreateView
	 * inflates it.
	 */
	private int _layout = R.layout.fragment_zplus_audio_player;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreate");
		
		_playerController 		= ((IZPlusApplication) getActivity().getApplication()).getPlayerController();
		_headphonesController 	= ((IZPlusApplication) getActivity().getApplication()).getHeadphonesController();
		_storageController 		= ((IZPlusApplication) getActivity().getApplication()).getStorageController();
		_zPlusSettingsController = ((IZPlusApplication) getActivity().getApplication()).getSettingsController();
		
		return inflater.inflate(_layout, container);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        _frameAudioModeDisplay = (FrameLayout) view.findViewById(R.id.frameAudioModeDisplay);
        _frameAudioModeDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonAudioModeClickHandler(v);
			}
		});
        
        _textViewTrackTitle = (TextView) view.findViewById(R.id.textViewTrackTitle);
         
        if (getActivity() instanceof ZPlusStoreActivity)
        	_isEmbedded = true;
        
        super.onViewCreated(view, savedInstanceState);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		View view = getView();
		setSeekBar(view);
		setupActionBar(view);
		setupTransportButtons(view);
		
		// The flag is written as false before the dialog opens. Later starts therefore skip this
		// automatic dialog, even if this one is dismissed at once.
		Boolean showConfigDialog = _zPlusSettingsController.getSharedPreferences().getBoolean("headhoneInfoInPlayer", true);
		if (showConfigDialog && !_headphonesController.getDTSAvailable()) {
			// show the configuration dialog only once
			SharedPreferences.Editor editor = _zPlusSettingsController.getSharedPreferencesEditor();
			editor.putBoolean("headhoneInfoInPlayer", false);
			editor.commit();
			
			showConfigurationDialog();
		}
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		
		// Index 0 is the first attribute of the styleable. If it is not set in XML, the current
		// layout stays.
		TypedArray array = activity.obtainStyledAttributes(attrs, R.styleable.ZPlusAudioPlayerFragment);
		if (array!= null ) {
			_layout = array.getResourceId(0, _layout);
			array.recycle();
		}
	}

	
	@Override  
    public void onResume() {  
        super.onResume();  
        Log.d(DEBUG_TAG, "onResume");
        
        // Listens only while resumed, because onPause unregisters the same receiver.
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION);
        receiverFilter.addAction(ZPlusHeadphonesController.BROADCAST_DTS_AVAILABILITY);
        getActivity().registerReceiver(_headphoneChangeBroadcastReceiver, receiverFilter);

        _playerController.addPlayerListener(this);
        
        TrackVO trackVO = _playerController.getTrackVO();
        // The receiver and listener are already registered here, so onPause's unregister calls
        // stay balanced even on this early return.
        if (trackVO == null) {
        	if (!_isEmbedded)
        		getActivity().finish();
        	
        	return;
        }
        
        String trackName = trackVO.getTitle();
        _textViewTrackTitle.setText(trackName);
        
        setAudioModeIndicator(false);
        
        adjustPlayButtonState();
        
        // While playing, the polling loop starts at once. Otherwise the seek bar is updated a
        // single time.
        if (_playerController.getIsPlaying())
        	startRepeatingTask();
        else
        	updateAudioPlayProgress();
        
        setupSkipButtons();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(DEBUG_TAG, "onPause");
		
		if(_toast != null)
			_toast.cancel();
		
		stopRepeatingTask();
		
		getActivity().unregisterReceiver(_headphoneChangeBroadcastReceiver);
		
		_playerController.removePlayerListener(this);
	}

	/**
	 * Each skip button is enabled only when the controller has a track in that direction; a
	 * disabled button is dimmed to half opacity.
	 */
	private void setupSkipButtons() {
		ImageButton button = (ImageButton) getView().findViewById(R.id.buttonAudioPlayerBwd);
		if (_playerController.hasPreviousTrack()) {
			button.setEnabled(true);
			button.setAlpha(1.0f);
		} else {
			button.setEnabled(false);
			button.setAlpha(0.5f);
		}
		
		button = (ImageButton) getView().findViewById(R.id.buttonAudioPlayerFwd);
		if (_playerController.hasNextTrack()) {
			button.setEnabled(true);
			button.setAlpha(1.0f);
		} else {
			button.setEnabled(false);
			button.setAlpha(0.5f);
		}
	}
	
	private void setupActionBar(View view) {
		// Both action bar buttons may be absent from the layout, so each gets a listener only when
		// it is found.
		Button backButton = (Button) view.findViewById(R.id.actionBarBackButton);
		if (backButton != null)
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		
		ImageButton configButton = (ImageButton) view.findViewById(R.id.actionBarConfigButton);
		if (configButton != null)
			configButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showConfigurationDialog();
				}
			});
	}
	
	/**
	 * All three buttons share one handler, which dispatches on the view id. Each button must exist
	 * in the layout, or setting its listener throws.
	 */
	private void setupTransportButtons(View view) {
		ArrayList<ImageButton> buttons = new ArrayList<ImageButton>();
		buttons.add((ImageButton) view.findViewById(R.id.buttonAudioPlayerPlay));
		buttons.add((ImageButton) view.findViewById(R.id.buttonAudioPlayerBwd));
		buttons.add((ImageButton) view.findViewById(R.id.buttonAudioPlayerFwd));
		
		for (ImageButton button : buttons) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					audioControlsClickHandler(v);
				}
			});
		}
	}
	
	/**
	 * With DTS available, a tap flips DTS on or off and shows a toast naming the new mode. Without
	 * DTS, it asks the user to connect headphones if none are connected, or else opens the
	 * configuration dialog. In every case the cover is then redrawn.
	 */
	public void buttonAudioModeClickHandler(View v) {
		Boolean dtsAvail	= _headphonesController.getDTSAvailable();
		Boolean dtsActive 	= _playerController.getDTSActive();
		
		if (dtsAvail && dtsActive) {
			_playerController.setDTSActive(false);
			showToastIndicator(false);
			
		} else if (dtsAvail && !dtsActive) {
			_playerController.setDTSActive(true);
			showToastIndicator(true);
			
			
		} else if (!dtsAvail && !_headphonesController.getHeadphonesConnected()) {
			showHeadphoneConfigurationDialog();
			
		} else if (!dtsAvail && _headphonesController.getHeadphonesConnected()) {
			showConfigurationDialog();
		}
		
		setAudioModeIndicator(true);
	}
	
	public void audioControlsClickHandler(View v) {
		switch (v.getId()) {
		case R.id.buttonAudioPlayerBwd:
			_playerController.skipBackward();
			break;
			
		case R.id.buttonAudioPlayerPlay:
			// The icon is updated right after the call, from the controller's new playing state.
			if (_playerController.getIsPlaying())
				_playerController.pause();
			else
				_playerController.play();
			
			adjustPlayButtonState();
			break;

		case R.id.buttonAudioPlayerFwd:
			_playerController.skipForward();
			break;
		
		default: break;
		}
	}
	
	/**
	 * Switches the player's EQ to the toggle's checked state and shows a long toast. The view must
	 * be a ToggleButton.
	 */
	public void onEQToggleClicked(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		
		_playerController.enableEQ(on);
		int resId = (on) ? R.string.testing_eq_enabled : R.string.testing_eq_disabled;
		
		Toast toast = Toast.makeText(getActivity().getApplicationContext(), resId, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * The listener resets the visibility flag on both outcomes, so the dialog can be opened again
	 * afterwards. The chosen headphone type is not used here.
	 */
	private void showConfigurationDialog() {
		if (!_configurationDialogVisible) {
			_configurationDialogVisible = true;
			
			ConfigurationDialogFragment configDialog = new ConfigurationDialogFragment();
			configDialog.setConfigurationDialogListener(new ConfigurationDialogFragment.ConfigurationDialogListener() {
				public void onConfigurationDialogFinished(ConfigurationDialogFragment configurationDialog, int headphoneType) {
					_configurationDialogVisible = false;
				}
				
				public void onConfigurationDialogCanceled(ConfigurationDialogFragment configurationDialog) {
					_configurationDialogVisible = false;
				}
			});
			
			configDialog.show(getFragmentManager(), "");
		}
	}
	
	/**
	 * The user cannot cancel this dialog; it only shows the connect-headphones title and text.
	 */
	private void showHeadphoneConfigurationDialog() {
		ZPlusSimpleDialogFragment headPhoneConfigDialog = new ZPlusSimpleDialogFragment();
		headPhoneConfigDialog.setCancelable(false);
		
		headPhoneConfigDialog.setTitle(getString(R.string.dialog_connect_headphones_title));
		headPhoneConfigDialog.setMessage(getString(R.string.dialog_connect_headphones_text));
		
		headPhoneConfigDialog.show(getFragmentManager(), "");
	}
	
	/**
	 * The controller's current state decides, not the argument. Headphones connected without DTS
	 * opens the configuration dialog, and every other case refreshes the cover.
	 */
	private void headphoneConfigurationChanged(Boolean headphonesConnected) {
		if (_headphonesController.getHeadphonesConnected() && !_headphonesController.getDTSAvailable()) {
			showConfigurationDialog();
			
		} else {
			setAudioModeIndicator(false);
		}
	}
	
	/**
	 * The DTS cover appears only when DTS is both available and active. Every other combination
	 * shows the stereo cover.
	 */
	private void setAudioModeIndicator(Boolean showToast) {
		 if (_headphonesController.getDTSAvailable()) {
			 Boolean dtsMode = _playerController.getDTSActive();
			 if (dtsMode) {
				showDTSModeIndicator();
			 } else
				 showStereoModeIndicator();
			 
		 } else if (_headphonesController.getHeadphonesConnected()) {
			 showStereoModeIndicator();
		 } else {
			 showStereoModeIndicator();
		 }
	}
	
	/**
	 * The commit runs later, so setAnimating here only records the playing flag on a fragment with
	 * no view yet. The cover's onCreateView then applies it. Keeping the reference lets
	 * onChangedPlayingState drive the glow afterwards.
	 */
	private void showDTSModeIndicator() {
		AudioPlayerModeDTSFragment newFragment = new AudioPlayerModeDTSFragment();
		_dtsCover = newFragment;
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.replace(R.id.frameAudioModeDisplay, newFragment);
		transaction.commit();
		
		_dtsCover.setAnimating(_playerController.getIsPlaying());
	}
	
	private void showStereoModeIndicator() {
		// The reference is cleared so that playing-state changes stop reaching a cover that is
		// being replaced.
		_dtsCover = null;
		Fragment newFragment = new AudioPlayerModeStereoFragment();
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.replace(R.id.frameAudioModeDisplay, newFragment);
		transaction.commit();
	}

	private void showToastIndicator(Boolean dtsmode) {
		String mode = "Stereo Mode";
		if (dtsmode) {
			mode = "DTS Mode";
		}

		// Cancelling the previous toast keeps rapid taps from queueing several toasts.
		if(_toast != null) {
			_toast.cancel();
		}
		_toast = Toast.makeText(getActivity(), mode, Toast.LENGTH_SHORT);

		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(R.layout.toast_layout, null);
		_toast.setView(layout);
		
		TextView textView = (TextView) _toast.getView().findViewById(R.id.toastTextView);
		textView.setText(mode);
		
		Resources r = getResources();
		// Example at density 3 on a 1080 px wide display, with the margin resolving to 48 px: pxX
		// = 156 and xPos = 540 - 156 - 48 = 336. The toast then sits 336 px left of centre and 300
		// px above the bottom.
		if (_isEmbedded) {
			int pxX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, r.getDisplayMetrics());
			int pxY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
			
			int leftMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			int xPos = (size.x / 2) - pxX - leftMargin;
			
			_toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -xPos, pxY);
			
		} else {
			// The offset is the frame's vertical centre plus 40 dp, measured from the frame's
			// position in its parent. Example: bottom 600, height 400 and density 3 give 600 - 200
			// + 120 = 520 px from the top.
			float px= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
			int yPos = (int) (_frameAudioModeDisplay.getBottom() - (_frameAudioModeDisplay.getHeight() / 2f) + px);
			_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yPos);
		}
		
		_toast.show();
	}
	
	/**
	 * The icon and selected state follow the controller's playing flag.
	 */
	private void adjustPlayButtonState() {
		ImageButton button = (ImageButton) getView().findViewById(R.id.buttonAudioPlayerPlay);
		
		if (_playerController.getIsPlaying()) {
			button.setImageResource(R.drawable.icon_audioplayer_pause);
			button.setSelected(true);
		} else {
			button.setImageResource(R.drawable.icon_audioplayer_play);
			button.setSelected(false);
		}
	}
	
	/**
	 * The bar's 0–1000 range maps to controller progress 0–1, so 250 sends 0.25. Polling stops
	 * while the thumb is held, so updates do not fight the finger. On release it resumes only if
	 * the track is playing.
	 */
	private void setSeekBar(View view) {
		_audioSeekBar = (SeekBar) view.findViewById(R.id.trackProgressBar);
		_audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				float pValue = seekBar.getProgress() / 1000f;
				
				_playerController.setProgress(pValue);
				
				if (_playerController.getIsPlaying())
					startRepeatingTask();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				stopRepeatingTask();
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}
	
	/**
	 * The first update runs at once on the calling thread. The task then reposts itself every
	 * INTERVAL until _kill is set.
	 */
	private void startRepeatingTask() {
		_kill = false;
		m_handlerTask.run(); 
	}
	
	/**
	 * Setting _kill stops a run already queued from reposting, and the removals drop every pending
	 * post on this handler.
	 */
	private void stopRepeatingTask() {
		_kill = true;
		m_handler.removeCallbacks(m_handlerTask);
		m_handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * This Handler binds to the looper of the thread that creates the fragment, so updates run
	 * there.
	 */
	Handler m_handler 	= new Handler();	
	private Boolean _kill = false;
    /**
     * Each run updates the bar and then schedules the next run 250 ms later. This forms a
     * self-sustaining loop that only _kill or the handler removals break.
     */
    Runnable m_handlerTask = new Runnable() {
	     @Override 
	     public void run() {
	    	 if (_kill) return;
	    	 
	    	 updateAudioPlayProgress();
	         
	    	 m_handler.postDelayed(m_handlerTask, INTERVAL);
	     }
	 };
	 
	private void updateAudioPlayProgress() {
		// Example: progress 0.4567 gives round(456.7) = 457. A value above the bar's maximum is
		// skipped rather than clamped, so the thumb keeps its last position.
		int progressValue = Math.round(_playerController.getProgress() * 1000f);
		if (progressValue <= _audioSeekBar.getMax())
			_audioSeekBar.setProgress(progressValue);
	}
	
	
	// Broadcast Receiver
	private Boolean _headphoneInfoDialogVisible = false;
	/**
	 * Headphone broadcasts read the "headphonesConnected" extra and go through
	 * headphoneConfigurationChanged. DTS availability broadcasts only redraw the cover.
	 */
	private BroadcastReceiver _headphoneChangeBroadcastReceiver = new BroadcastReceiver() {
	      public void onReceive(Context context, Intent intent) {
	    	  if (intent.getAction().equals(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION)) {
		    	  Bundle bundle = intent.getExtras();
		    	  Boolean connected = (Boolean) bundle.get("headphonesConnected");
		    	  
		    	  headphoneConfigurationChanged (connected);
	    	  	  
	    	  } else if (intent.getAction().equals(ZPlusHeadphonesController.BROADCAST_DTS_AVAILABILITY)) {
	    		  setAudioModeIndicator(false);
	    	  }
	      }
	};
	
	/**
	 * Called when a track completes. At playlist end a standalone screen closes, and the return
	 * value of false stops advancing. Otherwise the next track plays.
	 */
	@Override
	public boolean shouldPlayNextTrackAfterCompletion(ZPlusPlayerController player, TrackVO completedTrack, boolean playlistComplete) {
		if (playlistComplete) {
			if (!_isEmbedded)
				getActivity().finish();
			return false;
		}
		
		return true;
	}

	/**
	 * Always answers no, so this screen never requests a rewind when DTS mode switches.
	 */
	public boolean shouldRewindOnSwitchingDTSMode(ZPlusPlayerController player, TrackVO track, boolean dtsEnabled) {
		return false;
	}

	@Override
	public void onTrackChanged(ZPlusPlayerController player, TrackVO trackVO) {
		// A new track needs a fresh title, new skip button states and a seek bar position for that
		// track.
		_textViewTrackTitle.setText(trackVO.getTitle());
        
        setupSkipButtons();
        updateAudioPlayProgress();
	}

	@Override
	public void onChangedPlayingState(ZPlusPlayerController player, boolean isPlaying) {
		// Seek bar polling, the cover's glow and the play icon all follow the new playing state.
		// Only the cover currently held in _dtsCover is driven.
		if (isPlaying)
        	startRepeatingTask();
        else
        	stopRepeatingTask();
		
		if (_dtsCover != null)
			_dtsCover.setAnimating(isPlaying);
		
		adjustPlayButtonState();
	}

	public void onFailedToOpenDTSFile(ZPlusPlayerController player, TrackVO trackVO) {}
	public void onFailedToOpenStereoFile(ZPlusPlayerController player, TrackVO trackVO) {}

	/**
	 * A playlist change can add or remove neighbouring tracks, so the skip buttons are recomputed.
	 */
	public void onPlayListChanged(ZPlusPlayerController player) {
		setupSkipButtons();
	}
}
