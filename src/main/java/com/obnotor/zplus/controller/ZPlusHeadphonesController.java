/*
 * Keeps the user's headphone type, persisted under "headphoneTpe", together with the plug state,
 * and broadcasts DTS availability when either changes. Plug events go to a
 * HeadphoneBroadcastReceiver. A second receiver here listens for that class's
 * BROADCAST_HEADPHONE_ACTION and recomputes availability. DTS counts as available only when
 * headphones are connected and the type is above HEADPHONE_TYPE_NONE.
 */
package com.obnotor.zplus.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.receiver.HeadphoneBroadcastReceiver;

public class ZPlusHeadphonesController
{
	private static final String DEBUG_TAG = "ZPlusHeadphonesController";

	public final static String BROADCAST_DTS_AVAILABILITY = "com.obnotor.zplus.controller.BROADCAST_DTS_AVAILABILITY"; 
	
	public final static int HEADPHONE_TYPE_NONE = 0;
	public final static int HEADPHONE_TYPE_ONEAR = 1;
	public final static int HEADPHONE_TYPE_OVEREAR = 2;
	public final static int HEADPHONE_TYPE_EARBUDS = 3;
	
	private Context _context;
	/**
	 * -1 means no type has been stored yet. Like 0, it keeps DTS unavailable.
	 */
	private int _headphoneType = -1;
	private HeadphoneBroadcastReceiver _headphoneSystemReceiver;
	private BroadcastReceiver _headphoneChangeBroadcastReceiver;
	private ZPlusSettingsController _zPlusSettingsController;
	
	private Boolean _DTSAvailable = false;
	
	public ZPlusHeadphonesController(Context context, ZPlusSettingsController zPlusSettingsController)
	{
		Log.d(ZPlusHeadphonesController.DEBUG_TAG, "ZPlusHeadphonesController");
		
		_context = context;
		_zPlusSettingsController =  zPlusSettingsController;
		
		// The key is spelled "headphoneTpe" and must match the key written in setHeadphoneType.
		_headphoneType = _zPlusSettingsController.getSharedPreferences().getInt("headphoneTpe", -1);
		
		//Headphone Presence
		_headphoneSystemReceiver = new HeadphoneBroadcastReceiver();
		IntentFilter headphoneSystemReceiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		_context.registerReceiver(_headphoneSystemReceiver, headphoneSystemReceiverFilter);
		
		//DTS Available
		_headphoneChangeBroadcastReceiver = new BroadcastReceiver() { 
            @Override 
            public void onReceive(Context context, Intent intent) {
            	
            	
                // Only BROADCAST_HEADPHONE_ACTION triggers a recomputation; any other action is
                // ignored.
                if( intent.getAction().equals( HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION ) ) 
                {
                    // Headphone state changed, update the DTS availability
                	setDTSAvailability();
                } 
            } 
        };
        
        // Register the receiver 
        IntentFilter receiverFilter = new IntentFilter(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION);
        _context.registerReceiver(_headphoneChangeBroadcastReceiver, receiverFilter); 
		
		// Re-reads the same stored value as the earlier read; nothing between the two reads writes
		// it.
		_headphoneType = _zPlusSettingsController.getSharedPreferences().getInt("headphoneTpe", -1);
		// Any stored type above 0 sets the receiver's has-been-connected flag at startup. A stored
		// 0 or -1 leaves that flag as the receiver sets it.
		if (_headphoneType > HEADPHONE_TYPE_NONE){
			
			
			_headphoneSystemReceiver.setHeadphonesHasBeenConnected(true);
		}
	}
	
	private void setDTSAvailability(){
		
		Boolean available = false;
		Intent broadcast = new Intent();
		
    	// For example, connected with type 2 gives true, while connected with type 0, or
    	// disconnected with any type, gives false.
    	if (this.getHeadphonesConnected() && this.getHeadphoneType() > HEADPHONE_TYPE_NONE) available = true;
    	
    	broadcast.putExtra("dtsAvailability", available);
    	broadcast.setAction(BROADCAST_DTS_AVAILABILITY);
        _context.sendBroadcast(broadcast);
        
        Log.d(ZPlusHeadphonesController.DEBUG_TAG, "setDTSAvailability: " + available);
	}
	
	public Boolean getHeadphonesHasBeenConnected(){
		
		return _headphoneSystemReceiver.getHeadphonesHasBeenConnected();
	}
	
	public Boolean getHeadphonesConnected()
	{
		// Asks the receiver for the current plug state on every call instead of caching it.
		return _headphoneSystemReceiver.getHeadphonesConnected(_context);
	}
	
	public int getHeadphoneType()
	{
		return _headphoneType;
	}
	
	public void setHeadphoneType(int headphoneType){
		
		Log.d(ZPlusHeadphonesController.DEBUG_TAG, "setHeadphoneType: " + String.valueOf(headphoneType));
		
		_headphoneType = headphoneType;
		
		// Goes through the global application, which passes this same settings controller in, so
		// ZPlusApplication.onCreate must have finished.
		SharedPreferences.Editor editor = ZPlusApplication.getZPlusApplication().getSettingsController().getSharedPreferencesEditor();
		editor.putInt("headphoneTpe", headphoneType);
		editor.commit();
		
		// Broadcasts the new availability even when the type did not change.
		this.setDTSAvailability();
	}
	
	public Boolean getDTSAvailable(){
		
		// Recomputed on every call; _DTSAvailable only keeps the last result.
		Boolean hpConnected = this.getHeadphonesConnected();
		int hpType = this.getHeadphoneType();
		
		// Like setDTSAvailability, requires a type above zero, so both -1 and HEADPHONE_TYPE_NONE
		// give false.
		if (hpConnected == true && hpType > ZPlusHeadphonesController.HEADPHONE_TYPE_NONE)  _DTSAvailable = true;
		else _DTSAvailable = false;
		
		return _DTSAvailable;
	}
}
