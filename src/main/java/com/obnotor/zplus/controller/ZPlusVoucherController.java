/*
 * Checks a voucher code against a web service and, when the service answers that it is valid,
 * records that in shared preferences and unlocks and downloads every track through the storage
 * controller. validateVoucher starts a background task that fetches the response body, and
 * onPostExecute parses it as JSON, acts on its "valid" field and reports through a broadcast.
 * Without a connection no request is made and only the no-connection broadcast is sent.
 */
package com.obnotor.zplus.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.alletra.ZPlus.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ZPlusVoucherController {

	private static final String DEBUG_TAG = "ZPlusVoucherController";
	
	/**
	 * Sent after every completed check with a boolean extra "valid", plus "errorMessage" when the
	 * response could not be handled.
	 */
	public static final String BROADCAST_VOUCHER_VERIFIED              = "com.obnotor.zplus.controller.BROADCAST_VOUCHER_VERIFIED";
	public static final String BROADCAST_VOUCHER_NO_CONNECTION_ERROR   = "com.obnotor.zplus.controller.BROADCAST_VOUCHER_NO_CONNECTION_ERROR";
	
	private Context _context;
	private ZPlusSettingsController _settingsController;
	private ZPlusConnectionController _connectionController;
	private ZPlusStorageController _storageController;
	private Boolean _voucherValidation = false;
	
	public ZPlusVoucherController(Context context, ZPlusSettingsController settingsController, ZPlusConnectionController connectionController, ZPlusStorageController storageController)
	{
		Log.d(DEBUG_TAG, "ZPlusVoucherController");	
		
		_context = context;
		_settingsController = settingsController;
		_connectionController = connectionController;
		_storageController = storageController;
	}

	public void validateVoucher(String code)
	{
		if (_connectionController.isConnected()) {
			
			// The code is appended to the base URL in R.string.url_voucher as given, without
			// encoding.
			String url = _context.getResources().getString(R.string.url_voucher)+code;
			ValidateVoucherTask validateVoucherTask = new ValidateVoucherTask();
			validateVoucherTask.execute(url);
			
		} else {
	    	Intent broadcastError = new Intent();
	    	broadcastError.setAction(BROADCAST_VOUCHER_NO_CONNECTION_ERROR);
			_context.sendBroadcast(broadcastError);
		}
		Log.d(DEBUG_TAG, "validateVoucher()");	
	}
	
	private void voucherSuccessfullyVerified() {
		// Stored first, so the flag stays set even if unlocking or starting downloads throws
		// afterwards.
		storeVoucher();
		
		_storageController.unlockAllTracks();
		_storageController.downloadAllUnlockedTracks();
	}
	
	private void storeVoucher() {
		SharedPreferences.Editor editor = _settingsController.getSharedPreferencesEditor();
		
		editor.putBoolean("voucherVerified", true);
		// commit writes synchronously; its result is ignored.
		editor.commit();
	}
	
	public void setVoucherValidation(Boolean voucherValidation) 
	{
		_voucherValidation = voucherValidation;
	}
	
	public Boolean getVoucherValidation() 
	{
		return _voucherValidation;
	}
	
	// Method to connect to url and checker if voucher is valid	
	public String callWebservice(String URL) {
	   // Returns the response body with its lines joined without separators; a non-200 status or
	   // any exception yields an empty string, which then fails JSON parsing in onPostExecute.
	   StringBuilder stringBuilder = new StringBuilder();
	   InputStream inputStream;

	   HttpClient client = new DefaultHttpClient();
	   HttpGet httpGet = new HttpGet(URL);
	   try {
	      HttpResponse response = client.execute(httpGet);
	      StatusLine statusLine = response.getStatusLine(); 
	      int statusCode = statusLine.getStatusCode();
	      
	      if (statusCode == 200) { // Download OK
	         HttpEntity entity = response.getEntity(); 
	         inputStream = entity.getContent(); 

	         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	         String line;

	         while ((line = reader.readLine()) != null) {
	            stringBuilder.append(line);
	         }            
	         inputStream.close();
	      } else {
	         Log.d(DEBUG_TAG, "Failed to download file"); 
	      }
	   } catch (Exception e) {
	      Log.d(DEBUG_TAG, "Exception"); 
	   }	  
	   return stringBuilder.toString();
	}

	private class ValidateVoucherTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... urls) {
	        // Runs on a background thread; only the first URL is used.
	        return callWebservice(urls[0]);  
	    }
						
		@Override
		protected void onPostExecute(String result) {
			
	    	// onPostExecute runs on the main thread, so unlocking, any Wi-Fi alert and the
	    	// download starts happen there.
	    	Intent broadcast = new Intent();
	    	broadcast.setAction(BROADCAST_VOUCHER_VERIFIED);
			
			try {
				// An empty or non-JSON body, or a missing or non-boolean "valid" field, throws and
				// lands in the catch below.
				JSONObject jsonObject = new JSONObject(result); 
				
				if (jsonObject.getBoolean("valid")) {

					broadcast.putExtra("valid", true);
					// If this throws, the catch overwrites "valid" with false, even though the
					// voucher flag may already be stored.
					voucherSuccessfullyVerified();
					
				} else { 

					broadcast.putExtra("valid", false);
				}
				Log.d(DEBUG_TAG, jsonObject.toString());	
				
			} catch (Exception ex) {
				Log.d(DEBUG_TAG, "Exception");	

		    	String errorMessage = ex.getLocalizedMessage();
				broadcast.putExtra("errorMessage", errorMessage);
				broadcast.putExtra("valid", false);

			}
	    	// Sent whatever the outcome, so listeners always learn that the check ended.
	    	_context.sendBroadcast(broadcast);
			
	    }		
	}
}
