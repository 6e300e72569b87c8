/*
 * Debounces headset plug broadcasts and re-announces the settled state as an app broadcast.
 * onReceive starts or restarts a one-second timer on the Handler. When it fires, the runnable asks
 * AudioManager for the real state, counting A2DP Bluetooth or a wired headset as connected, and
 * sends BROADCAST_HEADPHONE_ACTION. The first settled check after construction sends nothing, and
 * _headphoneHasBeenConnected records whether any check has seen headphones.
 */
package com.obnotor.zplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class HeadphoneBroadcastReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG = "HeadphoneBroadcastReceiver";
	public static String BROADCAST_HEADPHONE_ACTION = "com.obnotor.zplus.receiver.HEADPHONE_BROADCAST";
	private int _headphoneState;
	private Context _context;
	
	/**
	 * Built with the no-arg constructor, so runnables run on the looper of the thread that creates
	 * the receiver.
	 */
	private Handler _handler = new Handler();
	private Boolean _handlerActive = false;
	private Boolean _isFirstStart = true;
	private Boolean _headphoneHasBeenConnected = false;
	private Boolean _headphonesConnected = false;
	

	public Boolean getHeadphonesHasBeenConnected() {
		return _headphoneHasBeenConnected;
	}
	public void setHeadphonesHasBeenConnected( Boolean headphonesHasBeenConnected ){
		_headphoneHasBeenConnected = headphonesHasBeenConnected;
	}

	public Boolean getHeadphonesConnected(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int headphoneState = 0;
		if (audioManager.isBluetoothA2dpOn()) {
			Log.d(DEBUG_TAG, "Bluetooth Device");
			headphoneState = 1;
		} else if (audioManager.isWiredHeadsetOn()) {
			Log.d(DEBUG_TAG, "Other/Headphone Device");
			headphoneState = 1;
		}
		if (headphoneState == 1) {
			Log.d(DEBUG_TAG, "Headphone connected");	
			_headphonesConnected = true;
		}
		else {
			Log.d(DEBUG_TAG, "Headphone disconnected");
			_headphonesConnected = false;
		}
		return _headphonesConnected;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			_context = context;
			
			Bundle extras = intent.getExtras();
			if (_handlerActive == false) {
				// Example: state 1 queues a check one second out; another 1 within that second
				// pushes it back, while a 0 cancels it and the next event opens a fresh window.
				_headphoneState = (Integer) extras.get("state");
				_handlerActive = true;
				_handler.postDelayed(runnable, 1000);
				Log.d(DEBUG_TAG, String.valueOf(_headphoneState));
			} else {
				// A state that differs from the pending one cancels the check and ends the window.
				// A matching state restarts the one-second delay.
				if (_headphoneState != (Integer) extras.get("state")) {
					_handler.removeCallbacks(runnable);
					_handlerActive = false;
				} else {
					_headphoneState = (Integer) extras.get("state");
					_handlerActive = true;
					_handler.removeCallbacks(runnable);
					_handler.postDelayed(runnable, 1000);
				}
			}
		}
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The intent's state only drives debouncing; the broadcast reports AudioManager's
			// view, which also covers Bluetooth.
			int headphoneState = getHeadphonesConnected(_context) ? 1 : 0;
	
			if (_isFirstStart) {
				_isFirstStart = false;
			} else {
				Intent broadcast = new Intent();
				broadcast.putExtra("stage", headphoneState );
				broadcast.putExtra("headphonesConnected", _headphonesConnected);
				// True only when headphones are connected now and no earlier check or setter call
				// has recorded a connection.
				if(!_headphoneHasBeenConnected && _headphonesConnected)
					broadcast.putExtra("headphonesFirstConnect", true );
				else 
					broadcast.putExtra("headphonesFirstConnect", false );
				broadcast.setAction(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION);
				_context.sendBroadcast(broadcast);
			}
			
			if( _headphonesConnected )
				_headphoneHasBeenConnected = true;
			
			// Clearing the flag lets the next plug event queue a new check.
			_handlerActive = false;

		}
	};
	
}
