/*
 * Plays one track at a time from the storage controller's downloaded list, through either the DTS
 * Ogg player or a separate stereo MediaPlayer chosen by the DTS flag, plus a streamed preview
 * player. Most operations branch on getDTSActive(), so the flag must only change through
 * setDTSActive, which captures progress and pauses on the old player before switching. setTrackVO
 * loads both files for a track and must precede play(). Completion callbacks from either player
 * meet in the private onCompletion(), which asks listeners whether to advance. Incoming calls
 * pause playback, and broadcasts of DTS availability switch the active player.
 */
package com.obnotor.zplus.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.model.TrackVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ZPlusPlayerController implements MediaPlayer.OnCompletionListener, ZPlusOggPlayerController.OnCompletionOggListener {
	
	private static final String DEBUG_TAG						= "ZPlusPlayerController";
	
	/**
	 * Fade length in milliseconds: fade-in adds 1/80 of full volume per 1 ms tick, and fade-out
	 * ramps down over the last 80 ms before the end of the track.
	 */
	private static final float STEREO_PLAYER_FADE_DURATION		= 80;
	/**
	 * Indexed by the headphone type from the headphones controller; index 0 is the model the DTS
	 * player starts with.
	 */
	private static final String[] HEADPHONE_MODELS				= {"OnEar", "OnEar", "OverEar", "Earbuds"};

	public interface ZPlusPlayerListener  {
		boolean shouldRewindOnSwitchingDTSMode(ZPlusPlayerController player, TrackVO track, boolean willEnableDTS);
		void onChangedPlayingState(ZPlusPlayerController player, boolean isStartingToPlay);
		void onTrackChanged(ZPlusPlayerController player, TrackVO track);
		void onFailedToOpenStereoFile(ZPlusPlayerController player, TrackVO track);
		void onFailedToOpenDTSFile(ZPlusPlayerController player, TrackVO track);
		void onPlayListChanged(ZPlusPlayerController player);
		boolean shouldPlayNextTrackAfterCompletion(ZPlusPlayerController player, TrackVO completedTrack, boolean isCompleteList);
	}

	public interface ZPlusPlayListCompleteListener {
		public void onPlayListComplete(ZPlusPlayerController player);
	}
	
	public interface ZPlusPreviewListener {
		public void onStartBuffering(ZPlusPlayerController player, TrackVO previewTrack);
		public void onStartPreviewing(ZPlusPlayerController player, TrackVO previewTrack);
		public void onFailedToOpenPreviewFile(ZPlusPlayerController player, TrackVO previewTrack, Exception e);
		public void onStopped(ZPlusPlayerController player, TrackVO previewTrack);
		public void onCompletion(ZPlusPlayerController player, TrackVO previewTrack);
	}
	
	private ArrayList<ZPlusPlayerListener> _playerListeners		= new ArrayList<ZPlusPlayerListener>();
	private ZPlusPreviewListener _previewListener			= null;
	private ZPlusPlayListCompleteListener _playlistCompleteListener	= null;

	private boolean _DTSActive								= true;
	private boolean _isPlaying								= false;
	
	private ZPlusOggPlayerController _dtsPlayer; 	
	
	private TrackVO _previewTrack							= null;
	private TrackVO _trackVO								= null;
	private TrackVO _nextDTSTrackVO 						= null;
	
	private String _dataDir;
	private Context _context;
	private ZPlusStorageController _storageController;
	private BroadcastReceiver _dtsAvailabilityReceiver;
	private ZPlusHeadphonesController _headphonesController;
	private MediaPlayer _previewPlayer; 
	private MediaPlayer _stereoPlayer; 
	private boolean _isPreviewBuffering						= false;
	private boolean _dtsTrackLoaded							= false;
	private boolean _stereoTrackLoaded						= false;
	/**
	 * Set when the phone starts ringing, so playback resumes after the call only if it was running
	 * before.
	 */
	private boolean _wasPlayingBeforeCall					= false;
	private Timer _stereoFadeOutTimer						= null;

	private PhoneStateListener _phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// Resumes only if playback was running when ringing began, and only once.
				if (_wasPlayingBeforeCall == true)
					play();
				_wasPlayingBeforeCall = false;
				break;
			// Reads the playing state before pausing; reading it afterwards would always give
			// false.
			case TelephonyManager.CALL_STATE_RINGING:
				_wasPlayingBeforeCall = getIsPlaying();
				pause();
				break;

			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);

		}

	};

	public ZPlusPlayerController(Context context, ZPlusHeadphonesController headphonesController, ZPlusStorageController storageController) {
		super();
		
		_headphonesController = headphonesController;
		
		// Only the DTS player's completion is routed here; preview completion is attached once
		// preparation succeeds.
		_dtsPlayer = new ZPlusOggPlayerController(context, HEADPHONE_MODELS[0]);
		_dtsPlayer.setOnCompletionListener(this);
		_dataDir = context.getApplicationInfo().dataDir;
		_context = context;
		_storageController = storageController;
		
		// Create separate stereo player
		try {
			_stereoPlayer = new MediaPlayer();
			_stereoPlayer.setOnCompletionListener(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		_dtsAvailabilityReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals(ZPlusHeadphonesController.BROADCAST_DTS_AVAILABILITY)) {
					Bundle bundle = intent.getExtras();
					// Availability from the broadcast overrides whatever DTS choice the user made.
					dtsAvailabilityChange((Boolean) bundle.get("dtsAvailability"));
				}
			}
		};
		
		IntentFilter dtsAvailabilityReceiverFilter = new IntentFilter(ZPlusHeadphonesController.BROADCAST_DTS_AVAILABILITY);
		context.registerReceiver(_dtsAvailabilityReceiver, dtsAvailabilityReceiverFilter);
		
		TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
	}
	
	public Boolean getDTSActive() { return _DTSActive; }
	
	public void setDTSActive(Boolean DTSActive) {
		
		Log.d(DEBUG_TAG, "setDTSActive " + DTSActive);
		
		// The headphone model is refreshed on every enable, even when DTS is already active.
		if (DTSActive) {
			updateHeadphoneType();
		}
		
		if (_DTSActive != DTSActive) {
			
			boolean allowsRewind = false;
			
			// stop asking listeners once one allows rewinding
			for (ZPlusPlayerListener listener : _playerListeners) {
				allowsRewind = allowsRewind || listener.shouldRewindOnSwitchingDTSMode(this, _trackVO, DTSActive);
			}
			
			// Progress must be read before _DTSActive flips, because getProgress reads from
			// whichever player is active.
			float progress = (allowsRewind) ? 0.0f : getProgress();
			
			boolean wasPlaying = getIsPlaying();
			
			// Pausing before the flip makes pause() act on the player being left; after the flip
			// setProgress and play() act on the new one.
			if (wasPlaying)
				pause();
			
			_DTSActive = DTSActive;
			
			setProgress(progress);
			
			if (wasPlaying)
				play();
			
		}
		
	}
	
	private void updateHeadphoneType() {
		
		int headphoneType = _headphonesController.getHeadphoneType();

		// A negative type keeps the current model and avoids indexing the array out of range.
		if (headphoneType >= 0)
			_dtsPlayer.setHeadphoneModel(HEADPHONE_MODELS[headphoneType]);

	}

	public void enableEQ(boolean enable) {
		_dtsPlayer.enableEQ(enable);
	}
	
	public boolean isEQEnabled() {
		return _dtsPlayer.isEQEnabled();
	}
	
	public Boolean getIsPlaying() {
		return (getDTSActive()) ? _dtsPlayer.isPlaying() : _stereoPlayer.isPlaying();
	}
	
	public boolean getIsTrackSet() {
		return _trackVO != null;
	}
	
	public TrackVO getPreviewTrack() {
		return _previewTrack;
	}

	public boolean getIsPreviewing() {
		return _previewTrack != null;
	}
	
	public ZPlusPreviewListener getPreviewListener() {
		return _previewListener;
	}
	
	public ZPlusPlayListCompleteListener getPlaylistCompleteListener() {
		return _playlistCompleteListener;
	}
	
	public void setPreviewListener(ZPlusPreviewListener previewListener) {
		_previewListener = previewListener;
	}
	
	public void addPlayerListener(ZPlusPlayerListener listener) {
		if (!_playerListeners.contains(listener))
			_playerListeners.add(listener);
	}
	
	public void removePlayerListener(ZPlusPlayerListener listener) {
		if (_playerListeners.contains(listener))
			_playerListeners.remove(listener);
	}
	
	public void setPlaylistCompleteListener(
			ZPlusPlayListCompleteListener playlistCompleteListener) {
		_playlistCompleteListener = playlistCompleteListener;
	}
	
	public float getProgress() {
		
		float progress = 0.0f;
		
		if (_trackVO != null) {
			if (getDTSActive()) {
				// An unloaded DTS track reports 0 instead of querying the Ogg player.
				if (_dtsTrackLoaded)
					progress = _dtsPlayer.getProgress();
			} else {
				// Stereo progress is position over duration in milliseconds, e.g. 30000 / 120000
				// gives 0.25.
				progress = (float)_stereoPlayer.getCurrentPosition() / _stereoPlayer.getDuration();
			}
		}
		
		return progress;
		
	}
	
	public void setProgress(float progress) {
		
		Log.d(DEBUG_TAG, "setProgress " + Float.toString(progress));
		if (_trackVO != null) {
			if (getDTSActive()) {
				if (_dtsTrackLoaded)
					_dtsPlayer.seek(progress);
			} else {
				// The inverse of getProgress: 0.25 of a 120000 ms track seeks to 30000 ms.
				_stereoPlayer.seekTo((int) (_stereoPlayer.getDuration() * progress));
			}
		}

	}
	
	public TrackVO getTrackVO() {
		return _trackVO;
	}

	public void setTrackVO(TrackVO trackVO) {
		
		// The outgoing track is marked STOPPED so only the current track carries a playing status.
		if (_trackVO != null)
			_trackVO.setPlayingStatus(TrackVO.PlayingStatus.STOPPED);
		
		_trackVO = trackVO;
		
		// Passing null clears the current track without loading anything or notifying listeners.
		if (trackVO != null) {
			
			trackVO.setPlayingStatus(TrackVO.PlayingStatus.PAUSED);
			
			Log.d(DEBUG_TAG, "setTrackVO " + trackVO.getTitle());

			String dtsFilePath = _dataDir + "/" + trackVO.getFile() + ".ogg";

			File dtsFile = new File(dtsFilePath);
			
			if (dtsFile.exists()) {
				// The Ogg loader signals success with 0; a missing file counts as a failure
				// without calling it.
				_dtsTrackLoaded = (_dtsPlayer.loadOggFile(dtsFile.toString()) == 0);
			} else {
				_dtsTrackLoaded = false;
			}
			
			// If failed to open DTS file, notify listeners
			if (_dtsTrackLoaded == false) {
				for (ZPlusPlayerListener listener : _playerListeners) {
					listener.onFailedToOpenDTSFile(this, trackVO);
				}
			}

			// Both files are loaded whatever mode is active, so setDTSActive can switch players
			// mid-track without reloading.
			_stereoTrackLoaded = loadStereoFile(_stereoPlayer, trackVO);
			
			// If failed to open stereo file, notify listeners
			if (_stereoTrackLoaded == false) {
				for (ZPlusPlayerListener listener : _playerListeners) {
					listener.onFailedToOpenStereoFile(this, trackVO);
				}
			}
			
			Log.d(DEBUG_TAG, "onTrackChanged " + trackVO.getTitle());
			// Failure callbacks come before onTrackChanged, so listeners learn about missing files
			// first.
			for (ZPlusPlayerListener listener : _playerListeners) {
				listener.onTrackChanged(this, trackVO);
			}			
			
		}

	}
	
	private boolean loadStereoFile(MediaPlayer player, TrackVO trackVO) {
		
		// Resetting returns the player to its idle state, which setDataSource requires when it has
		// already held a track.
		player.reset();
		
		try {
			
			// Bundled tracks come from the app assets as a slice given by offset and length;
			// others come from the app data directory.
			if (trackVO.getBundled()) {
				
				AssetFileDescriptor fd = _context.getAssets().openFd(trackVO.getFile() + ".m4a");
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				
			} else {
				
				String stereoFilePath = _dataDir + "/" + trackVO.getFile() + ".m4a";
				
				File stereoFile = new File(stereoFilePath);
				FileInputStream fileInputStream = new FileInputStream(stereoFile);
				player.setDataSource(fileInputStream.getFD());
				fileInputStream.close();
				
			}
			
			// Prepares synchronously, so the call blocks until the file is ready; any exception on
			// the way yields false.
			player.prepare();
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	private void dtsAvailabilityChange(Boolean dtsAvailable) {
		
		Log.d(DEBUG_TAG, "dtsAvailabilityChange() dtsAvailable(system):" + _headphonesController.getDTSAvailable() + " dtsActive(user): " + String.valueOf(_DTSActive));

		setDTSActive(dtsAvailable);
	}
	
	private void playingStateChanged(boolean isPlaying) {
		
		// Listeners hear only transitions, so repeated pause() calls notify once.
		if (_isPlaying != isPlaying) {
			for (ZPlusPlayerListener listener : _playerListeners) {
				listener.onChangedPlayingState(this, isPlaying);
			}
		}

		_isPlaying = isPlaying;
		
	}

	public void play() {

		if (_trackVO != null) {
			
			// The status is set to PLAYING before the check below for a loaded file.
			_trackVO.setPlayingStatus(TrackVO.PlayingStatus.PLAYING);
	
			Log.d(DEBUG_TAG, "play() title: " + _trackVO.getTitle() + " dtsAvailable(system):" + _headphonesController.getDTSAvailable() + " dtsActive(user): " + String.valueOf(_DTSActive));
	
			if (!getIsPlaying()) {
				
				// Main playback and preview never run together.
				if (getIsPreviewing())
					stopPreview();
				
				if (getDTSActive()) {
					
					if (!_dtsTrackLoaded)
						return;
					
					_dtsPlayer.play();
					
				} else {
					
					// Without a loaded file the method returns before listeners are told playback
					// started.
					if (!_stereoTrackLoaded)
						return;
					
					playStereoWithFadeIn();
					
				}
				
				playingStateChanged(true);
			
			}
			
		}
		
	}
	
	private void playStereoWithFadeIn() {
		
		// Starts silent and raises the volume from a timer to avoid a click at the start.
		_stereoPlayer.setVolume(0, 0);
		_stereoPlayer.start();
		
		final float tickInterval = 1.0f/STEREO_PLAYER_FADE_DURATION;
		final Timer timer = new Timer(true);
		TimerTask timerTask = new TimerTask() {
			
			private float _vol = 0.0f;
			
			@Override
			public void run() {

				_vol = Math.min(1.0f, _vol + tickInterval);
				
				_stereoPlayer.setVolume(_vol, _vol);
				
				Log.d(DEBUG_TAG, "vol: " + _vol);
				
				// Math.min caps _vol at 1.0f, so the equality test is reached after 80 ticks; the
				// loop also ends early if DTS took over or playback stopped.
				if (_vol == 1 || getDTSActive() || !getIsPlaying()) {
					timer.cancel();
					timer.purge();
					
					// The fade-out timer starts only after fade-in ends, so the two never set the
					// volume at the same time.
					startStereoFadeOutTimer();
					
				}
			}
		};
		
		timer.schedule(timerTask, 1, 1); // update every 1ms
		
	}
	
	private void startStereoFadeOutTimer() {
		
		// Only started while stereo is the active and playing path.
		if (!getDTSActive() && getIsPlaying()) {
			
			_stereoFadeOutTimer = new Timer(true);
			
			TimerTask timerTask = new TimerTask() {
				
				@Override
				public void run() {
					if (getDTSActive() || !getIsPlaying() || !_stereoTrackLoaded || _stereoPlayer == null) {
						stopStereoFadeOutTimer();
					} else {
						// Volume is the time left, less 25 ms, over the fade length, clamped to
						// 0..1: at 65 ms before the end of a track, (65 - 25) / 80 gives 0.5; from
						// 25 ms before the end it stays 0.
						float vol = Math.max(0, Math.min(1.0f,(_stereoPlayer.getDuration() - 25 - _stereoPlayer.getCurrentPosition()) / STEREO_PLAYER_FADE_DURATION)); 
						if (vol < 1) // prevent spamming log when at 1
							Log.d(DEBUG_TAG, "vol: " + vol);
						_stereoPlayer.setVolume(vol, vol);
					}
				}
				
			};
			
			_stereoFadeOutTimer.schedule(timerTask, 0, 1); // update every 1ms

			
		}
		
	}
	
	/**
	 * Clears the field so a later start creates a fresh timer; any exception from cancelling is
	 * ignored.
	 */
	private void stopStereoFadeOutTimer() {
		try {
			if (_stereoFadeOutTimer != null) {
				_stereoFadeOutTimer.cancel();
				_stereoFadeOutTimer.purge();
				_stereoFadeOutTimer = null;
			}
		} catch (Exception e) {
			
		}
	}
	
	public void pause() {
		
		Log.d(DEBUG_TAG, "pause()");
		
		if (_trackVO != null) {
			_trackVO.setPlayingStatus(TrackVO.PlayingStatus.PAUSED);
		}
		
		if (getDTSActive()) {
			if (_dtsPlayer != null)
				_dtsPlayer.pause();
		} else {
			if (_stereoPlayer != null)
				_stereoPlayer.pause();
			// The fade-out timer stops on pause; fade-in restarts it on the next play().
			stopStereoFadeOutTimer();
		}

		// Called even with no track set; listeners hear about it only if the state was playing.
		playingStateChanged(false);
		
	}
	
	public void record() {
		
		Log.d(DEBUG_TAG, "record()");
		
	}
	
	public void skipForward() {
		
		Log.d(DEBUG_TAG, "skipForward()");
		
		// A track not in the list gives index -1, so skipping forward starts at index 0.
		int currentTrackIndex = getTrackIndex(getTrackVO());

		// Wraps from the last track back to the first.
		int nextIndex = currentTrackIndex + 1;
		if (nextIndex >= getTrackList().size())
			nextIndex = 0;
		
		playTrackAtIndex(nextIndex);
		
	}
	
	public void skipBackward() {
		
		Log.d(DEBUG_TAG, "skipBackward()");
		
		int currentTrackIndex = getTrackIndex(getTrackVO());
		int previousIndex = currentTrackIndex - 1;
		// Going back from the first track wraps to the last; index -1 gives -2 and also lands on
		// the last.
		if (previousIndex < 0)
			previousIndex = getTrackList().size() - 1;
		
		playTrackAtIndex(previousIndex);

		
	}

	public boolean hasPreviousTrack() {
		return getTrackIndex(getTrackVO()) > 0;
	}
	
	public boolean hasNextTrack() {
		// True for a track missing from a non-empty list, since -1 is below size - 1.
		return getTrackIndex(getTrackVO()) < getTrackList().size() - 1;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		// previewPlayer callback
		if (mp == _previewPlayer) {
			
			Log.i(DEBUG_TAG, "onCompletion preview");
			
			if (_previewListener != null)
				_previewListener.onCompletion(this, _previewTrack);
			
			stopPreview();
			
		}
		// stereoplayer callback
		else if (mp == _stereoPlayer && _stereoTrackLoaded) {

			int pos = mp.getCurrentPosition();
			int dur = mp.getDuration();
			
			// if within 500ms of end, assume completed
			if (pos >= dur - 500) {
				
				Log.i(DEBUG_TAG, "onCompletion stereo");
		
				// The fade-out timer is stopped before the shared completion logic switches or
				// clears tracks.
				stopStereoFadeOutTimer();
				onCompletion();
			}
		}
		
	}
	
	@Override
	public void onCompletion(ZPlusOggPlayerController player) {
		
		// dts player callback
		Log.i(DEBUG_TAG, "onCompletion dts");
		onCompletion();
		
	}
	
	private void onCompletion() {
		
		playingStateChanged(false);
		
		TrackVO completedTrack = _trackVO;
		// The track is cleared before listeners are asked, so getIsTrackSet() is false during
		// their callbacks.
		_trackVO = null;

		completedTrack.setPlayingStatus(TrackVO.PlayingStatus.STOPPED);

		int currentTrackIndex = getTrackIndex(completedTrack);
		int numberOfTracks = getTrackList().size();
		boolean isLastTrackInList = (currentTrackIndex + 1 >= numberOfTracks);
		boolean shouldPlayNextTrack = false;

		// With no listeners, playback advances unless the finished track was the last one.
		if (_playerListeners.isEmpty())
			shouldPlayNextTrack = !isLastTrackInList;
		else {
			// stop asking listeners once one wants the next track
			for (ZPlusPlayerListener listener : _playerListeners) {
				shouldPlayNextTrack = shouldPlayNextTrack || listener.shouldPlayNextTrackAfterCompletion(this, completedTrack, isLastTrackInList);
			}
		}
		
		if (shouldPlayNextTrack) {
			// From the last track the next one is index 0: with 5 tracks, finishing index 4 plays
			// index 0 if a listener asks for it.
			int nextIndex = (isLastTrackInList) ? 0 : currentTrackIndex + 1;
			playTrackAtIndex(nextIndex);
		}
		
		// The playlist-complete listener fires after any advance whenever the finished track was
		// last, whether or not playback continued.
		if (currentTrackIndex + 1 >= numberOfTracks && _playlistCompleteListener != null)
			_playlistCompleteListener.onPlayListComplete(this);
		
	}

	public ArrayList<TrackVO> getTrackList() {
		// The list is fetched from storage on every call, so indices reflect the current
		// downloads.
		return _storageController.getDownloadedTrackArrayList();
	}
	
	public int getTrackIndex(TrackVO trackVO) {
		if (trackVO != null) {
			ArrayList<TrackVO> trackList = getTrackList();
			int index = 0;
			for (TrackVO trackItem : trackList) {
				// Tracks match by id, not by reference; the first match wins and -1 means null or
				// not found.
				if (trackItem.getId() == trackVO.getId())
					return index;
				index++;
			}
		}
		return -1;
	}
	
	public void playTrackAtIndex(int index) {
		// Loads the track and then plays, in the order play() needs.
		setTrackVO(getTrackList().get(index));
		play();
	}
	
	public void previewTrack(final TrackVO previewTrack, ZPlusPreviewListener previewListener) {

		// Main playback pauses before preview so the two players do not overlap.
		if (getIsPlaying())
			pause();
		
		stopPreview();

		setPreviewListener(previewListener);
		
		_previewTrack = previewTrack;
		
		try {
			// The preview file name is the track file name with "Track" replaced by "Preview",
			// streamed from the URL in the string resource.
			String previewFile = previewTrack.getFile().replace("Track", "Preview");
			
			_previewPlayer = new MediaPlayer();
			_previewPlayer.setDataSource(_context.getResources().getString(R.string.url_track_preview) + previewFile + ".m4a");
			_previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer player) {
					player.start();
					_isPreviewBuffering = false;
					// Completion is hooked only after preparing succeeds, so onCompletion sees
					// this player only once it is actually playing.
					player.setOnCompletionListener(ZPlusPlayerController.this);
					if (_previewListener != null)
						_previewListener.onStartPreviewing(ZPlusPlayerController.this, previewTrack);
				}
			});
			_previewPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer player, int errorWithWhat, int extra) {
					
					if (_previewListener != null)
						_previewListener.onFailedToOpenPreviewFile(ZPlusPlayerController.this, previewTrack, null);
					
					// Returning false makes MediaPlayer go on to call its completion listener,
					// which is attached only if preparation has already succeeded.
					return false;
				}
			});
			// Marks buffering so stopPreview reports a stop even before audio has started.
			_isPreviewBuffering = true;
			_previewPlayer.prepareAsync(); // prepare async to not block!
			
			if (_previewListener != null)
				_previewListener.onStartBuffering(this, previewTrack);
			
		} catch (IOException e) {

			if (_previewListener != null)
				_previewListener.onFailedToOpenPreviewFile(this, previewTrack, e);
			
		}

	}
	
	public void stopPreview() {
		
		if (_previewPlayer != null) {
			
			// Read before stop and release, since the player cannot be queried afterwards.
			boolean wasPreviewing = _previewPlayer.isPlaying() || _isPreviewBuffering;

			_previewPlayer.stop();
			_previewPlayer.release();
			_previewPlayer = null;
			
			if (_previewListener != null && wasPreviewing)
				_previewListener.onStopped(this, _previewTrack);
			
		}
		
		// Cleared even with no preview player, so getIsPreviewing() is false after any call.
		_previewTrack = null;
		
	}
	
	public float getPreviewProgress() {
		// Fraction of the preview played, or 0 when no preview player exists.
		return (_previewPlayer == null) ? 0.0f : (float)_previewPlayer.getCurrentPosition() / _previewPlayer.getDuration();
	}
	
	/**
	 * Only relays the change to listeners; current track and index are left as they are.
	 */
	public void playListChanged() {

		for (ZPlusPlayerListener listener : _playerListeners) {
			listener.onPlayListChanged(this);
		}
	}

}
