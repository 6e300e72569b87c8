/*
 * Runs the store screen, which lists the visible tracks from the storage controller as rows in a
 * vertical layout and links each row's start, play and pause taps to the shared player controller.
 * Buttons and row taps open other activities. Each of these first checks and then sets the
 * inherited _leavingActivity flag, so only one navigation starts per visit. onResume registers the
 * headphone receiver and the playlist-complete listener, refreshes the rows and may schedule the
 * voucher dialog. onPause undoes each of these. Restoring purchases goes through the inherited
 * billing helper, which is set up first if that has not happened yet.
 */
package com.obnotor.zplus.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.alletra.ZPlus.R;
import com.obnotor.zplus.adapters.StoreTrackListAdapter;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusPlayerController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.controller.ZPlusVoucherController;
import com.obnotor.zplus.dialogs.VoucherDialogFragment;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.receiver.HeadphoneBroadcastReceiver;
import com.obnotor.zplus.views.ObservableScrollView;
import com.obnotor.zplus.views.TrackListItem;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Acts as the player's playlist-complete listener only between onResume and onPause, because
 * onPause clears the listener.
 */
public class ZPlusStoreActivity extends AbstractBillingActivity implements ZPlusPlayerController.ZPlusPlayListCompleteListener
{
    private static final String DEBUG_TAG = "ZPlusStoreActivity";
    
    private int _itemsRestored = 0;
    private Context _context;
    private ImageView _backgroundImageView;
	private BasePurchasingObserver _amazonPurchaseObserver;
	private LinearLayout trackListLinearLayoutView;
	private boolean _iapSupported = false;
	private TrackVO _purchaseTrackAfterCheck = null;
	private boolean _restorePurchasesAfterCheck = false;
	private Timer _checkBillingStatusTimer = null;
	/**
	 * Set in onCreate from whether the layout has a player view. When true, taps play in place and
	 * the row proceed icons and now-playing button are hidden.
	 */
	private boolean _isPlayerEmbedded = false;
	private ZPlusPlayerController _playerController;
	private ZPlusStorageController _storageController;
	private StoreTrackListAdapter _storeTrackListAdapter;
	private ZPlusVoucherController _voucherController;
	/**
	 * Created on the thread that constructs the activity. It holds the delayed voucher-dialog
	 * task, which onPause removes.
	 */
	private Handler _voucherDialogHandler = new Handler();
	
	/**
	 * Returns true only when the recorded installer package equals "com.amazon.venezia". A failed
	 * lookup or a missing installer leaves the result false.
	 */
	@Override
	public boolean shouldUseAmazonIPA()
	{
		PackageManager pm = this.getPackageManager();
		ApplicationInfo appInfo;
		boolean isFromAmazon = false;
		try
		{
			appInfo = pm.getApplicationInfo(this.getPackageName(), 0);
    
			final String installer = pm.getInstallerPackageName(appInfo.packageName);
    
			if (installer != null && "com.amazon.venezia".equals(installer))
			{
				isFromAmazon = true;
			}
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}

		return isFromAmazon;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    Log.d(DEBUG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
	
		_context = this;
				
		_playerController = ((IZPlusApplication)getApplication()).getPlayerController();
		_storageController = ((IZPlusApplication)getApplication()).getStorageController();
		_voucherController = ((IZPlusApplication)getApplication()).getVoucherController();
		
		((IZPlusApplication)getApplication()).setFirstAppStartDone();
		setContentView(R.layout.activity_zplus_store);
		
		_backgroundImageView = (ImageView)findViewById(R.id.storeBackgroundImage);
		
		// Parallax: move the background slower than the track list scrolls
		ObservableScrollView trackListScrollView = (ObservableScrollView)findViewById(R.id.trackListScrollView);
		// Both fields live in the anonymous listener, so they last as long as this scroll view's
		// listener.
		trackListScrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener(){        	
        	float bgOffset = 0;
        	boolean firstScroll = true;
        	
        	@Override
        	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy)
        	{
        		// The first event records the background's laid-out Y as the base, so later
        		// offsets are taken from where the layout placed it.
        		if(firstScroll)
        		{
        			bgOffset = _backgroundImageView.getY();
        			firstScroll = false;
        		}
        		// The background moves 0.7 px per scrolled pixel. At y = 100 it sits 70 px above
        		// its base, so it scrolls slower than the list.
        		_backgroundImageView.setY(bgOffset + (-y * 0.7f));
        	}
        });
		
		_isPlayerEmbedded = findViewById(R.id.player) != null;
		
		// Passing false skips onResumeView on the new rows, because onResume runs next and resumes
		// every row itself.
		buildTrackList(false);
		setupActionBar();
		
		View topSpace = findViewById(R.id.topSpace);
		if(topSpace != null)
		{
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			
			ViewGroup.LayoutParams params = topSpace.getLayoutParams();
		    // Sets the spacer height to half the screen width, for example 540 px on a screen 1080
		    // px wide.
		    params.height = (int)(size.x * 0.5f);
		}
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // Checked again here because downloads may have changed while another screen was shown.
	    // Once more than one track is downloaded, the free-track button is hidden.
	    if(_storageController.getDownloadedTrackArrayList().size() > 1)
        {
            View btn = findViewById(R.id.freeTrackButton);
            if(btn != null)
            {
                btn.setVisibility(View.GONE);
            }
        }
	    
	    Log.d(DEBUG_TAG, "onResume");
	    _playerController.setPlaylistCompleteListener(this);
	    IntentFilter receiverFilter = new IntentFilter(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION);
		registerReceiver(_headphoneChangeBroadcastReceiver, receiverFilter);
		
		// Only the counts are compared. A change that keeps the same number of visible tracks does
		// not rebuild the rows.
		if(_trackListArrayList.size() != _storageController.getVisibleTrackArrayList().size())
		{
		    buildTrackList(true);
		}
		for(TrackListItem trackListItem : _trackListArrayList)
	    {
		    trackListItem.onResumeView();
	    }
		
		Button nowPlayingButton = (Button)findViewById(R.id.actionBarNowPlayingButton);
		// Shown only when the player already has a track and the layout has no embedded player to
		// show it in.
		if(_playerController.getIsTrackSet() && _isPlayerEmbedded == false)
		{
		    nowPlayingButton.setVisibility(View.VISIBLE);
		}
		else
		{
		    nowPlayingButton.setVisibility(View.INVISIBLE);
		}
        
        if(_voucherController.getVoucherValidation() == true)
        {
            Log.d(DEBUG_TAG, "onResume voucherValidation");
            // The dialog is shown 1000 ms after resuming instead of right away. onPause removes it
            // until then, and the flag is cleared only when it shows, so one validation request
            // shows the dialog once, on the screen that stays.
            _voucherDialogHandler.postDelayed(new Runnable(){ 
                @Override
                public void run()
                { 
                    _voucherController.setVoucherValidation(false);
                    VoucherDialogFragment voucherDialog = new VoucherDialogFragment();
                    voucherDialog.setVoucherDialogListener(new VoucherDialogFragment.VoucherDialogListener(){
                        @Override
                        public void onVoucherVerifiedSuccessfully()
                        {
                            buildTrackList(true);
                        }
                    });
                    voucherDialog.show(getSupportFragmentManager(),"");
                 }
            }, 1000);
        }
        View bg = findViewById(R.id.storeBackgroundImage);
        if(bg != null)
        {
            bg.invalidate();
        }
        
        // The embedded player always needs a track to show. The first downloaded track is used, so
        // the downloaded list must not be empty here, or get(0) throws.
        if(_isPlayerEmbedded && _playerController.getTrackVO() == null)
        {
            _playerController.setTrackVO(_storageController.getDownloadedTrackArrayList().get(0));
        }
	}
	
	@Override
	protected void onPause()
	{
	    Log.d(DEBUG_TAG, "onPause");
	    super.onPause();
	    _playerController.setPlaylistCompleteListener(null);
	    // Drops the voucher task if it has not run yet. The validation flag then stays set, and
	    // the next onResume schedules the dialog again.
	    _voucherDialogHandler.removeCallbacksAndMessages(null);
	    try
	    {
	        unregisterReceiver(_headphoneChangeBroadcastReceiver);
	    }
        catch (Exception e) {}
	    // Pauses every row, mirroring the onResumeView calls made in onResume.
	    for(TrackListItem trackListItem : _trackListArrayList)
        {
	        trackListItem.onPauseView();
        }
	}
	
	/**
	 * Replaces all rows with fresh views for the current visible tracks. When rebuild is true, it
	 * resumes them at once, because onResume will not run again for this rebuild.
	 */
	private void buildTrackList(boolean rebuild)
	{
		if(_storageController.getSignUpTrack().getUnlocked() == true)
		{
			View btn = findViewById(R.id.signupButton);
			if(btn != null)
			{
				btn.setVisibility(View.GONE);
			}
		}
		if(_storageController.getDownloadedTrackArrayList().size() > 1)
		{
			View btn = findViewById(R.id.freeTrackButton);
			if(btn != null)
			{
				btn.setVisibility(View.GONE);
			}
		}
		
	    Log.d(DEBUG_TAG ,"buildTrackList");
	    
	    // Old rows are paused before removal, so anything started in onResumeView is stopped
	    // before they are dropped.
	    if(_trackListArrayList != null)
        {
	        for(TrackListItem trackListItem : _trackListArrayList)
	        {
	            trackListItem.onPauseView();
	            trackListLinearLayoutView.removeView(trackListItem);
	        }
        }
	    _trackListArrayList = new ArrayList<TrackListItem>();
	    
		_storeTrackListAdapter = new StoreTrackListAdapter(this, _storageController, _storageController.getVisibleTrackArrayList());
    	
    	trackListLinearLayoutView = (LinearLayout)findViewById(R.id.trackListLinearLayout);
    	// Clears any children still in the container, including ones that were not in the previous
    	// row list.
    	trackListLinearLayoutView.removeAllViews();
    	
    	// The proceed icon appears only when tapping a row leaves for the player activity.
    	_storeTrackListAdapter.setShouldShowProceedIcon(!_isPlayerEmbedded);
        
        for(int i=0; i < _storeTrackListAdapter.getCount(); i++)
        {
            // Passing null as the convert view makes the adapter build a new row for each index.
            // The rows are kept in _trackListArrayList so the lifecycle methods can reach them.
            TrackListItem item = (TrackListItem) _storeTrackListAdapter.getView(i, null, null);
            _trackListArrayList.add(item);
            trackListLinearLayoutView.addView(item);
            item.setTrackListItemClickListener(new TrackListItem.TrackListItemClickListener(){
				@Override
				public void onStartTrack(TrackVO trackVO)
				{
					if(!_leavingActivity)
					{
						openTrackInPlayer(trackVO);
					}
				}

				@Override
				public void onPlayTrack(TrackVO trackVO)
				{
					if(!_leavingActivity)
					{
						// A stopped track is loaded first. Any other status resumes the track
						// already in the player.
						if(trackVO.getPlayingStatus() == TrackVO.PlayingStatus.STOPPED)
						{
							_playerController.setTrackVO(trackVO);
						}
						_playerController.play();
					}
				}

				@Override
				public void onPauseTrack(TrackVO trackVO)
				{
					if(!_leavingActivity)
					{
						_playerController.pause();
					}
				}
            });
            if(rebuild)
            {
                item.onResumeView();
            }
        }
	}
	
	/**
	 * Both buttons set _leavingActivity before starting the next activity, so a second tap before
	 * this screen pauses does nothing.
	 */
	private void setupActionBar()
	{
		Button moreButton = (Button)findViewById(R.id.actionBarMoreButton);
		moreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if(!_leavingActivity)
				{
					_leavingActivity = true;
					Intent moreIntent = new Intent(_context, ZPlusMoreActivity.class);									
					startActivity(moreIntent);
				}
			}
		});
		
		Button nowPlayingButton = (Button)findViewById(R.id.actionBarNowPlayingButton);
		nowPlayingButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if(!_leavingActivity)
				{
					_leavingActivity = true;
					
					Intent intent = new Intent(_context, ZPlusAudioPlayerActivity.class);									
					startActivity(intent);
				}
			}
		});
	}
	
    public void showConfigActivity()
    {
		if(!_leavingActivity)
		{
			_leavingActivity = true;
			Intent configIntent = new Intent(this, ZPlusIntroConfigActivity.class);
			startActivity(configIntent);
		}
    }
	
	/**
	 * Loads and starts the free track before opening the player activity, so the player screen
	 * opens with playback already running.
	 */
	public void startFreeTrackHandler(View view)
	{
		if(!_leavingActivity)
		{
			_leavingActivity = true;
			_playerController.setTrackVO(_storageController.getFreeTrack());
			_playerController.play();
			Intent intent = new Intent(this, ZPlusAudioPlayerActivity.class);
			startActivity(intent);
		}
	}
	
	public void startDemoHandler(View view)
	{
		if(!_leavingActivity)
		{
			_leavingActivity = true;
			Intent tutorialIntent = new Intent(_context, ZPlusIntroConfigActivity.class);
			startActivity(tutorialIntent);
			// Unlike the other handlers, this one finishes the store, so going back from the intro
			// configuration does not return here.
			finish();
		}
	}
	
	public void signUpHandler(View view)
	{
		if(!_leavingActivity)
		{
			_leavingActivity = true;
			Intent intent = new Intent(this, ZPlusSignupActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    startActivity(intent);
		}
	}
	
    /**
     * With an embedded player, playback starts in place and the activity stays. Otherwise the flag
     * is set and the full player activity opens.
     */
    private void openTrackInPlayer(TrackVO trackVO)
    {
		if(trackVO.getPlayingStatus() == TrackVO.PlayingStatus.STOPPED)
		{
			_playerController.setTrackVO(trackVO);
		}
		
		_playerController.play();
		
		if(!_isPlayerEmbedded)
		{
	        _leavingActivity = true;
	        Intent intent = new Intent(this, ZPlusAudioPlayerActivity.class);
	        startActivity(intent);
		}
    }
    
    public void startAmazonLinkHandler(View v)
    {
    	if(!_leavingActivity)
    	{
    		_leavingActivity = true;
	    	Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(_context.getResources().getString(R.string.url_buy_album)));
	 
	        startActivity(browser);
    	}
    }
    
    /**
     * Without a connection the user only sees the no-connection message. With billing already set
     * up, the inventory query goes straight to mGotInventoryListener.
     */
    public void startRestoreHandler(View v)
    {
    	if(!_connectionController.isConnected())
        {
            complain(getResources().getString(R.string.dialog_no_internet_connection_text));
        }
    	else
    	{
    		if(setupDone)
    	    {
    	    	mHelper.queryInventoryAsync(mGotInventoryListener);
    	    }
    	    else
    	    {
    	    	// The listener passed here ignores both outcomes, so any restore after setup
    	    	// depends on the helper's own handling.
    	    	setupOpenIABHelper(true, new AbstractBillingActivity.OpenIABSetupListener()
    	        {
    	            @Override
						public void onSetupError() {}
					
					@Override
						public void onSetupSuccess() {}
    	        });
    	    }
    	}
	}
    
    private BroadcastReceiver _headphoneChangeBroadcastReceiver = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		// Opens configuration only when the headphones are connected and this is their first
    		// connection. A missing extra reads as false and does nothing.
    		if(intent.getAction().equals(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION))
        	{
        		Bundle extras = intent.getExtras();
        		boolean headphonesConnected = extras.getBoolean("headphonesConnected");
        		boolean headphonesFirstConnect = extras.getBoolean("headphonesFirstConnect");
        		if(headphonesConnected && headphonesFirstConnect)
        		{
        			showConfigActivity();
        		}
        	}
    	}
    };

	/**
	 * An embedded player is reloaded with the first downloaded track, so it always shows one.
	 * Otherwise nothing is playing, so the now-playing button is hidden.
	 */
	@Override
	public void onPlayListComplete(ZPlusPlayerController player)
	{
		if(_isPlayerEmbedded)
		{
			_playerController.setTrackVO(_storageController.getDownloadedTrackArrayList().get(0));
		}
		else
		{
			findViewById(R.id.actionBarNowPlayingButton).setVisibility(View.INVISIBLE);
		}
	}
}
