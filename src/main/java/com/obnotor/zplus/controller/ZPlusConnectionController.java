/*
 * Watches network connectivity for the app. At construction it registers a receiver for system
 * connectivity broadcasts. On each broadcast it classifies the connection as Wi-Fi, mobile or none
 * and passes the result to every registered listener. isConnected and isConnectedViaWlan query
 * ConnectivityManager directly and can be called at any time.
 */
package com.obnotor.zplus.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class ZPlusConnectionController
{
	private static final String DEBUG_TAG = "ZPlusConnectionController";

	private Context _context;
	/**
	 * The same listener added twice is kept twice and called twice per broadcast.
	 */
	private ArrayList<ConnectionChangeListener> _connectionChangeListener = new ArrayList<ConnectionChangeListener>();
	
	public interface ConnectionChangeListener
	{
		public void onConnectionChanged(Boolean connected, int connectionType);
	}
	
	public ZPlusConnectionController(Context context)
	{
		_context = context;
		  
		// Field initializers run before the constructor body, so the receiver already exists when
		// it is registered here.
		_context.registerReceiver(_connectionChangeReceiver,
			    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	public void setOnConnectionChangeListener(ConnectionChangeListener connectionChangeListener){
		
		// Appends to the list of listeners rather than replacing one.
		_connectionChangeListener.add(connectionChangeListener);
	}
	
	public void removeOnConnectionChangeListener(ConnectionChangeListener connectionChangeListener){
		
		// Removes only the first matching entry.
		_connectionChangeListener.remove(connectionChangeListener);
	}
	
	// connectionType: -1 = none, 0 = mobile, 1 = wlan
	private BroadcastReceiver _connectionChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
	        // Boxed Integer, so the equals(-1) check below compares against a boxed -1.
	        Integer connectionType = -1;
	        
	        // Wi-Fi is checked first, so a device with both networks up reports TYPE_WIFI (1)
	        // rather than TYPE_MOBILE (0).
	        if (isConnectedViaWlan())
	        {
	        	connectionType = ConnectivityManager.TYPE_WIFI;
	        }
	        else if (isConnected())
	        {
	        	connectionType = ConnectivityManager.TYPE_MOBILE;
	        }
			
	        // Iterates the live list, so a listener must not add or remove listeners from inside
	        // its callback.
	        for (ConnectionChangeListener connectionChangeListener: _connectionChangeListener){
	        	
	        	connectionChangeListener.onConnectionChanged(!connectionType.equals(-1),connectionType);
	        }
	    }
	};
	
	
	
	public Boolean isConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If there is no connectivity service, the device counts as offline.
		if (cm == null) return false;
		
		NetworkInfo nwInfo;
		
	    nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // A network type the device lacks gives a null state, which never equals CONNECTED.
	    NetworkInfo.State nwStateMobile = (nwInfo == null) ? null : nwInfo.getState();

	    nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo.State nwStateWlan =(nwInfo == null) ? null : nwInfo.getState();
	    // Only CONNECTED counts; CONNECTING or any other state on both networks returns false.
	    if ((nwStateMobile == NetworkInfo.State.CONNECTED) || (nwStateWlan == NetworkInfo.State.CONNECTED))
	    {
	      return true;
	    }
	    else
	    {
	      return false;
	    }
	}
	
	public Boolean isConnectedViaWlan(){
		
		ConnectivityManager cm = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		
		NetworkInfo nwInfo;

	    nwInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo.State nwStateWlan =(nwInfo == null) ? null : nwInfo.getState();
	    if (nwStateWlan == NetworkInfo.State.CONNECTED)
	    {
	      return true;
	    }
	    else
	    {
	      return false;
	    }
	}
}
