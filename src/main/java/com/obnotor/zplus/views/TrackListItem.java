/*
 * Builds one row of a track list whose controls and click behavior follow the track's unlock,
 * download and playing status. adjustState picks one of the create...State methods, and each of
 * them first calls resetStates to hide every state-specific control, so only one state's controls
 * show at a time. A click either starts or plays the track through the TrackListItemClickListener,
 * starts a download through the storage controller, or toggles a preview through the player
 * controller. Download events come back through the TrackStateListener built in
 * createDownloadListener, and preview events through the ZPlusPreviewListener callbacks at the
 * end. onResumeView attaches that track listener and onPauseView detaches it.
 */
package com.obnotor.zplus.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.activities.ZPlusStoreActivity;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.controller.ZPlusPlayerController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.model.TrackVO.DownloadStatus;
import com.obnotor.zplus.model.TrackVO.PlayingStatus;
import com.obnotor.zplus.model.TrackVO.TrackStateListener;

import java.io.File;

public class TrackListItem extends RelativeLayout implements ZPlusPlayerController.ZPlusPreviewListener {
	private static final String DEBUG_TAG = "TrackListItem";
	
	
	private Context _context;
	private Activity _activity;
	private ZPlusApplication _zplusApplication;
	
	private RelativeLayout _trackListItemLayout;
	private TextView _textViewTrackName;
	private ImageView _rowProceedIcon;
	private TextView _rowTrackStatusTextView;
	private Button 	_rowStartDownloadButton;
	private Button _rowPurchaseButton;
	private ImageView _playIcon;
	private ProgressBar _rowDownloadProgress;
	
	private FrameLayout _trackListItemPreviewLayout;
	private View _trackListItemPreviewOverlay;
	
	private FrameLayout _trackListItemPreviewClickableArea;
	
	private TrackListItemPreview _trackListItemPreview;
	private ProgressBar _bufferingIndicator;
	/**
	 * Turns true only when the player controller reports buffering or preview start, and false on
	 * completion, stop or failure; trackPreviewHandler reads it to choose between starting and
	 * stopping.
	 */
	private Boolean _previewActive = false;
	
	public interface TrackListItemClickListener{
		void onStartTrack(TrackVO track);
		void onPlayTrack(TrackVO track);
		void onPauseTrack(TrackVO track);
	}
	
	private TrackListItemClickListener _trackListItemClickListener;
	public void setTrackListItemClickListener(TrackListItemClickListener listener)
	{
		this._trackListItemClickListener = listener;
	}
	
	private ZPlusPlayerController _playerController;
	private ZPlusStorageController _storageController;
	private TrackVO _trackVO;
	private boolean _shouldShowProceedIcon;
	private TrackStateListener _downloadAndUnzipListener;


	/**
	 * Requires an Activity context whose application is a ZPlusApplication, since both casts below
	 * are unchecked.
	 */
	public TrackListItem(Context context, TrackVO trackVO, int trackPosition, boolean shouldShowProceedIcon) {
		super(context);
		
		_context = context;
		_activity = (Activity)context;
		_shouldShowProceedIcon = shouldShowProceedIcon;
		_trackVO = trackVO;
		
		_zplusApplication = (ZPlusApplication)_activity.getApplication();
		_playerController = _zplusApplication.getPlayerController();
		_storageController = _zplusApplication.getStorageController();

		// bind UI
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view with true makes the layout's views children of the row, so the
		// findViewById calls below can find them.
		li.inflate(R.layout.track_list_item, this, true);

		_trackListItemLayout = (RelativeLayout) findViewById(R.id.trackListItemLayout);
		_textViewTrackName = (TextView)findViewById(R.id.rowTrackNameTextView);
		_textViewTrackName.setText(_trackVO.getTitle());
		
		_rowProceedIcon = (ImageView) findViewById(R.id.rowProceedIcon);
		_playIcon = (ImageView) findViewById(R.id.trackListItemPlayIcon);
		_rowStartDownloadButton = (Button) findViewById(R.id.rowStartDownloadButton);
		_rowPurchaseButton = (Button)findViewById(R.id.rowPurchaseButton);
		_rowTrackStatusTextView = (TextView) findViewById(R.id.rowTrackStatusTextView);
		_rowTrackStatusTextView.setText("waiting...");

		
		
		// Row tap: a ready track is started, an unlocked track not yet downloaded starts
		// downloading, and a locked, downloading or queued track toggles the preview. The listener
		// is called without a null check, so setTrackListItemClickListener must run before a ready
		// row is tapped.
		_trackListItemLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(isReadyState())
				{
					_trackListItemClickListener.onStartTrack(_trackVO);
				}
				else if(isStartDownloadState())
				{
					downloadTrack(_trackVO);
				}
				else if(isPurchaseState() || isDownloadingState() || isQueuedState())
				{
					trackPreviewHandler();
				}
			}});
		
		_trackListItemPreviewLayout = (FrameLayout) findViewById(R.id.trackListItemPreviewLayout);
		
		_trackListItemPreviewOverlay = findViewById(R.id.trackListItemPreviewOverlay);
		// The overlay tap toggles playback of a ready track instead of starting it: stopped or
		// paused plays, and playing pauses. The other branches match the row tap.
		_trackListItemPreviewOverlay.setOnClickListener(new View.OnClickListener(){



			@Override
			public void onClick(View v) {
				if(isReadyState())
				{
					switch (_trackVO.getPlayingStatus()) 
					{
						case STOPPED:
							_trackListItemClickListener.onPlayTrack(_trackVO);
							break;
						case PAUSED:
							
							_trackListItemClickListener.onPlayTrack(_trackVO);
							break;
						case PLAYING:
							_trackListItemClickListener.onPauseTrack(_trackVO);
							break;

						default:
							break;
					}
				}
				else if(isStartDownloadState())
				{
					downloadTrack(_trackVO);
				}
				else if(isPurchaseState() || isDownloadingState() || isQueuedState())
				{
					trackPreviewHandler();
				}
			}});
		
		// Draws the initial state before the download listener exists; the listener reaches the
		// track only later, through onResumeView or downloadTrack.
		adjustState();
		
		_downloadAndUnzipListener = createDownloadListener();
		
		setClickable(true);
	}
	
	public Boolean getPreviewActive() {
		return _previewActive;
	}
	
	/**
	 * Rebuilds the row from the track's current status and re-attaches the listener, so the row
	 * catches up on any change made while it was detached.
	 */
	public void onResumeView()
	{
		adjustState();
		adjustPlayingIcon(_trackVO.getPlayingStatus());
		_trackVO.setTrackStateListener(_downloadAndUnzipListener);
	}

	/**
	 * Asks the player controller to end a running preview, and detaches the listener so download
	 * events no longer touch this row until onResumeView.
	 */
	public void onPauseView()
	{
		if (_previewActive) stopPreview();
		_trackVO.setTrackStateListener(null);
	}
	
	/**
	 * Checks run in priority order: any playing status other than STOPPED wins over the download
	 * checks. If no check matches, the row keeps its current controls.
	 */
	public void adjustState()
	{
		if(isPlayingState())
		{
			createPlayingState();
		}
		else if(isReadyState())
		{
			createReadyState();
		}
		else if(isStartDownloadState())
		{
			createStartDownloadState();
		}
		
		else if(isPurchaseState())
		{
			createPurchaseState();
		}
		else if(isDownloadingState())
		{
			createDownloadingState();
		}
		else if(isQueuedState())
		{
			createQueuedState();
		}
	}
	
	/**
	 * STOPPED and PAUSED both show the play icon, so an overlay tap plays from either.
	 */
	protected void adjustPlayingIcon(PlayingStatus playingStatus) 
	{
		switch (playingStatus) 
		{
		case STOPPED:
		case PAUSED:
			_playIcon.setImageResource(R.drawable.icon_preview_play);
			break;

		case PLAYING:
			_playIcon.setImageResource(R.drawable.track_list_item_icon_pause);

		default:
			break;
		}
	}

	private Boolean isPlayingState()
	{
		// PAUSED counts as well, so a paused track keeps the selected look from
		// createPlayingState.
		return _trackVO.getPlayingStatus() != PlayingStatus.STOPPED;
	}
	
	private Boolean isReadyState()
	{
		return (_trackVO.getUnlocked() && _trackVO.getDownloaded()) ? true : false;
	}
	
	private Boolean isStartDownloadState()
	{
		return (_trackVO.getUnlocked() && _trackVO.getDownloadStatus().equals(DownloadStatus.NOT_DOWNLOADED))?true:false;
	}
	
	private Boolean isDownloadingState()
	{
		return _trackVO.getDownloadStatus().equals(DownloadStatus.DOWNLOADING) || _trackVO.getDownloadStatus().equals(DownloadStatus.UNZIPPING);
	}
	
	private Boolean isQueuedState()
	{
		return _trackVO.getDownloadStatus().equals(DownloadStatus.ENCUEUED);
	}
	
	private Boolean isPurchaseState()
	{
		return (!_trackVO.getUnlocked())?true:false;
	}
	
	/**
	 * Same controls as the ready state, plus the selected look on the row layout; resetStates
	 * clears that selection for every other state.
	 */
	private void createPlayingState()
	{
		this.createReadyState();
		_trackListItemLayout.setSelected(true);
	}

	private void createReadyState() {

		resetStates();
		
		if (_shouldShowProceedIcon) 
		{
			_rowProceedIcon.setVisibility(View.VISIBLE);
		}

		// Drops the preview layout's background and gives the overlay the background that
		// resetStates puts on the preview layout.
		_trackListItemPreviewLayout.setBackgroundDrawable(null);
		_trackListItemPreviewOverlay.setBackgroundResource(R.drawable.track_list_item_preview_background);
	}

	private void createPurchaseState()
	{
		resetStates();
		_rowPurchaseButton.setVisibility(View.VISIBLE);
		// The listener is set each time the state is entered and cleared by resetStates. The cast
		// requires the hosting activity to be a ZPlusStoreActivity.
		_rowPurchaseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ZPlusStoreActivity store = (ZPlusStoreActivity)_activity;
				store.purchaseTrack(_trackVO);
			}});
	}
	
	private void createStartDownloadState()
	{
		resetStates();
		_rowStartDownloadButton.setVisibility(View.VISIBLE);
		_rowStartDownloadButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				downloadTrack(_trackVO);
			}});
	}
	
	private void createDownloadingState()
	{
		resetStates();
		// Inflates a fresh progress bar into the row each time; resetStates has just removed the
		// previous one, so the row never holds two.
		RelativeLayout.inflate(_context, R.layout.track_list_item_progressbar, this);
		_rowDownloadProgress = (ProgressBar)findViewById(R.id.trackListItemProgressbar);
	}
	
	private void createUnzippingState()
	{
		
	}
	
	private void createQueuedState()
	{
		resetStates();
		// Queued rows show only the status text, which the constructor set to a waiting message.
		_rowTrackStatusTextView.setVisibility(View.VISIBLE);
	}

	private void resetStates()
	{
		_trackListItemPreviewLayout.setBackgroundResource(R.drawable.track_list_item_preview_background);
		_trackListItemPreviewOverlay.setBackgroundResource(R.drawable.track_list_item_preview_overlay);
		
		_trackListItemLayout.setSelected(false);
		_rowProceedIcon.setVisibility(View.GONE);
		_rowTrackStatusTextView.setVisibility(View.GONE);
		_rowStartDownloadButton.setVisibility(View.GONE);
		_rowStartDownloadButton.setOnClickListener(null);
		
		_rowPurchaseButton.setVisibility(View.GONE);
		_rowPurchaseButton.setOnClickListener(null);
		// Null until the first downloading state has inflated a bar.
		if(_rowDownloadProgress != null)
		{
			removeView(_rowDownloadProgress);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility); // Always call the superclass, if you override this
	}
	
	Handler m_handler = new Handler();
	/**
	 * Polls the player controller's preview progress and reposts itself every 300 ms. The value is
	 * scaled to thousandths, so 0.25 becomes 250 of 1000, which the preview draws as a 90 degree
	 * wedge.
	 */
	Runnable m_handlerTask = new Runnable() 
	{
		@Override
		public void run() 
		{
			int progressValue = Math.round( _playerController.getPreviewProgress() * 1000 );
			if(_trackListItemPreview != null)
			{
				_trackListItemPreview.setProgress(progressValue, 1000);
			}
			// run again... 
			m_handler.postDelayed(m_handlerTask, 300);
		}
	};
	
	private void startPreviewProgressTask()
	{
		Log.d(DEBUG_TAG, "startPreviewProgressTask");
		// The first tick runs at once on the calling thread, and later ticks come from the
		// handler.
		m_handlerTask.run();
	}
	
	private void stopPreviewProgressTask()
	{
		Log.d(DEBUG_TAG, "stopPreviewProgressTask");
		// Passing null removes every pending callback and message on this handler, and the
		// progress task is the only thing posted to it.
		m_handler.removeCallbacksAndMessages(null);
	}	

	private void trackPreviewHandler()
	{
		// The flag follows what the player has reported, not what was requested: it turns true
		// only after onStartBuffering or onStartPreviewing.
		if(!_previewActive)
		{
			startPreview();
			
		}
		else
		{
			stopPreview();
		}
	}
	
	private void startPreview() {	
		
		// Previews run only over WLAN; otherwise the user gets an alert and the player is not
		// called. The row passes itself as the listener, so the preview callbacks below drive what
		// it shows.
		if(_zplusApplication.getConnectionController().isConnectedViaWlan())
		{
			this._playerController.previewTrack(_trackVO, this);
		}
		else
		{
			showCantPreviewNoWLANAlert();
		}
	}
	
	public void showCantPreviewNoWLANAlert()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(_context).create();
		alertDialog.setMessage(_context.getResources().getString(R.string.preview_no_wlan_connection));
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,  _context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		      dialog.dismiss();
		    }
		  });
		alertDialog.show();  
	}
	
	public void stopPreview() {

		_playerController.stopPreview();

	}
	
	private void showPreview() {
		
		
		// Replaces whatever the preview area holds, a buffering spinner or an earlier preview,
		// with a new progress pie starting at zero, then starts polling.
		_previewActive = true;

		if(_trackListItemPreview != null)
		{
			_trackListItemPreviewLayout.removeView(_trackListItemPreview);
		}
		
		if(_bufferingIndicator != null)
		{
			_trackListItemPreviewLayout.removeView(_bufferingIndicator);
		}
		_trackListItemPreview = new TrackListItemPreview(_context);
		_trackListItemPreview.setProgressMode();
		_trackListItemPreviewLayout.addView(_trackListItemPreview);
		
		startPreviewProgressTask();
	}
	
	private void showBuffering()
	{
		// The spinner counts as an active preview, so a tap while buffering stops the preview
		// instead of restarting it.
		_previewActive = true;
		

		if(_trackListItemPreview != null)
		{
			_trackListItemPreviewLayout.removeView(_trackListItemPreview);
		}
		
		if(_bufferingIndicator != null)
		{
			_trackListItemPreviewLayout.removeView(_bufferingIndicator);
		}

		_bufferingIndicator = new ProgressBar(_context);
		_bufferingIndicator.setIndeterminate(true);
		
		_trackListItemPreviewLayout.addView(_bufferingIndicator);
	}
	
	private void dismissPreview() {
		// Polling stops before the views are dropped. Both views are then cleared, and adjustState
		// redraws the row from the track's status.
		stopPreviewProgressTask();
		_previewActive = false;
		
		if(_trackListItemPreview != null)
		{
			_trackListItemPreviewLayout.removeView(_trackListItemPreview);
		}
		
		if(_bufferingIndicator != null)
		{
			_trackListItemPreviewLayout.removeView(_bufferingIndicator);
		}
		
		_trackListItemPreview = null;
		_bufferingIndicator = null;
		
		adjustState();
	}
	
	private void showProgress(int loadedBytes, int totalBytes)
	{
		// Does nothing until createDownloadingState has inflated a bar.
		if(_rowDownloadProgress != null)
		{
			_rowDownloadProgress.setMax(totalBytes);
			_rowDownloadProgress.setProgress(loadedBytes);
		}
	}
	public TrackVO getTrackVO()
	{
		return _trackVO;
	}
	public void downloadTrack(TrackVO trackVO) {
		// Passes this row's listener so the storage controller reports queueing, progress and
		// results back to this row.
		_storageController.downloadTrack(trackVO, this._downloadAndUnzipListener);
	}
	

	private TrackStateListener createDownloadListener()
	{
		return new TrackVO.TrackStateListener(){

			

			@Override
			public void onTrackAddedToDownloadCueue(TrackVO track) {
				// View changes here are posted with runOnUiThread, so these callbacks can be made
				// from any thread.
				_activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						createQueuedState();
					}});
				
			}

			@Override
			public void onDownlaodStarted(TrackVO track) {
				_activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						createDownloadingState();
					}});
				
			}

			@Override
			public void onDownloadFinished(TrackVO trackVO, File tempFile) 
			{
				
			}

			@Override
			public void onDownloadFailed(TrackVO trackVO, Exception e) {
				onFailed();
			}

			@Override
			public void onDownloading(TrackVO trackVO, int loadedBytes, int totalBytes)
			{
				// Compares by reference, so only progress for this row's own track object is
				// shown. Doubling the maximum maps the download to the first half of the bar: 500
				// of 1000 bytes shows as 500 of 2000, a quarter.
				if(_trackVO == trackVO)
				{
					showProgress( loadedBytes, totalBytes*2);
				}
			}

			@Override
			public void onUnzipStarted(TrackVO trackVO) {
				
			}

			@Override
			public void onUnzipping(TrackVO trackVO, long count, long totalBytes) 
			{
				// Adding totalBytes starts unzipping at the halfway mark: with 1000 total, count 0
				// gives 1000 of 2000 and count 1000 gives a full bar.
				showProgress((int)(count + totalBytes), (int)totalBytes*2);
			}

			@Override
			public void onUnzipFinished(TrackVO track, String directoryName) 
			{
				_activity.runOnUiThread(new Runnable(){

					@Override
					public void run() 
					{
						// A finished unzip shows the ready controls and tells the player
						// controller that the playable tracks changed.
						createReadyState();
						_playerController.playListChanged();
					}});
			}

			@Override
			public void onUnzipFailed(TrackVO track, Exception e) 
			{
				onFailed();
			}

			@Override
			public void onWLANConnectionLost(TrackVO track) 
			{
				onFailed();
			}

			// Each failure, including a lost WLAN connection, returns the row to the
			// start-download state so the user can try again.
			private void onFailed()
			{
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run() 
					{
						createStartDownloadState();
					}});				
			}

			@Override
			public void onPlayingStateChanged(TrackVO trackVO, PlayingStatus playingStatus) 
			{
				// Rebuilds the row and the icon from the new status; unlike the other callbacks,
				// it does not post to the UI thread.
				adjustState();
				adjustPlayingIcon(playingStatus);
			} };
	}

	/**
	 * Player preview callbacks: buffering shows a spinner, start shows the progress pie, and
	 * completion, stop or a failed file all clear the preview.
	 */
	@Override
	public void onStartPreviewing(ZPlusPlayerController player, TrackVO previewedTrack) {
			showPreview();
	}

	@Override
	public void onCompletion(ZPlusPlayerController player, TrackVO previewedTrack) {
		dismissPreview();	
		
	}

	@Override
	public void onStopped(ZPlusPlayerController player, TrackVO previewedTrack) {
		dismissPreview();
	}

	@Override
	public void onFailedToOpenPreviewFile(ZPlusPlayerController player, TrackVO previewedTrack, Exception e) {
		dismissPreview();
	}

	@Override
	public void onStartBuffering(ZPlusPlayerController zPlusPlayerController, TrackVO trackVO) {
		showBuffering();
	}

}
