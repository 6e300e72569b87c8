/*
 * Registers a user with a web service and later confirms that registration, reporting each outcome
 * to the rest of the app through broadcast Intents. signup stores the name, email and a fresh
 * random hash in shared preferences, then posts them on a background SignupTask. confirm checks a
 * given hash against the stored one before posting the id on a ConfirmTask. Both tasks run
 * callWebservice off the main thread and parse its text as JSON in onPostExecute. A parseable
 * signup reply, like unlockTrackWithoutSignup, unlocks the storage controller's signup track and
 * starts its download.
 */
package com.obnotor.zplus.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.model.TrackVO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ZPlusSignupController {
	
	private final static String DEBUG_TAG = ZPlusSignupController.class.getSimpleName();
	
	/**
	 * Action sent when the signup request has finished; its boolean extra "success" tells whether
	 * the reply parsed as JSON.
	 */
	public static final String BROADCAST_SIGNUP_FINISHED = "com.obnotor.zplus.controller.BROADCAST_SIGNUP_FINISHED";
	public static final String BROADCAST_SIGNUP_NO_CONNECTION_ERROR = "com.obnotor.zplus.controller.BROADCAST_SIGNUP_NO_CONNECTION_ERROR";

	/**
	 * Action for confirmation results; the boolean extra "confirmed" carries the outcome, and
	 * "error" is added as true when the hash check fails.
	 */
	public static final String BROADCAST_CONFIRM_FINISHED = "com.obnotor.zplus.controller.BROADCAST_CONFIRM_FINISHED";
	public static final String BROADCAST_CONFIRM_NO_CONNECTION_ERROR = "com.obnotor.zplus.controller.BROADCAST_CONFIRM_NO_CONNECTION_ERROR";

	private Context _context;
	private ZPlusSettingsController _settingsController;
	private ZPlusConnectionController _connectionController;
	private ZPlusStorageController _storageController;

	private String _signupURI;
	private String _confirmURI;
	
	public ZPlusSignupController(final Context context, 
								 final ZPlusSettingsController settingsController,
								 final ZPlusConnectionController connectionController,
								 final ZPlusStorageController storageController) 
	{
		Log.d(DEBUG_TAG, "ZPlusSignupController");
		_context = context;
		// Both endpoints are read from string resources once, here, and kept for the controller's
		// lifetime.
		_signupURI = _context.getResources().getString(R.string.url_signup);
		_confirmURI = _context.getResources().getString(R.string.url_signup);

		_settingsController = settingsController;
		_connectionController = connectionController;
		_storageController = storageController;
	}
	
	/**
	 * Without a connection nothing is stored or sent; only the no-connection broadcast goes out.
	 */
	public void signup(final String name, final String email) {
		Log.d(DEBUG_TAG, "signup() name: " + name + " email: " + email);
		
		if (_connectionController.isConnected()) {
			// A random UUID string serves as the hash; it is kept locally so confirm can later
			// check that the caller presents the same value.
			final String hash = UUID.randomUUID().toString();
			
			final SharedPreferences.Editor editor = _settingsController.getSharedPreferencesEditor();
			editor.putString("Name", name);
			editor.putString("Email", email);
			editor.putString("hash", hash);
			// commit writes synchronously, so the hash is already in preferences before the
			// request starts and before any confirm call can read it.
			editor.commit();
			
			final List<NameValuePair> postSignupData = new ArrayList<NameValuePair>(3);
			postSignupData.add(new BasicNameValuePair("name", name));
			postSignupData.add(new BasicNameValuePair("email", email));
			postSignupData.add(new BasicNameValuePair("hash", hash));

			// The request runs on the task's background thread; the result reaches listeners
			// later, through SignupTask.onPostExecute.
			new SignupTask(_signupURI, postSignupData).execute();
			
			Log.d(DEBUG_TAG, "signup() start signup");
			
		} else {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_SIGNUP_NO_CONNECTION_ERROR);
			_context.sendBroadcast(broadcast);
			
			Log.d(DEBUG_TAG, "signup() no internet connection");
		}
	}
	
	public void confirm(final int id, final String hash) {
		
		if (_connectionController.isConnected()) {
			final SharedPreferences prefs = _settingsController.getSharedPreferences();
			final String storedHash = prefs.getString("hash", null);
		
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_CONFIRM_FINISHED);
			
			// A null stored hash means signup never ran on this device. Example: stored "abc" and
			// given "abd" give confirmed=false and error=true, and no request is made.
			if (storedHash == null || storedHash.equals(hash) == false) {
				broadcast.putExtra("confirmed", false);
				broadcast.putExtra("error", true);
			} else {
				final List<NameValuePair> postConfirmData = new ArrayList<NameValuePair>(1);
				postConfirmData.add(new BasicNameValuePair("id", String.valueOf(id)));

				// The task only starts here; the flag and the confirmed=true broadcast below are
				// written at once, without waiting for the server's reply.
				new ConfirmTask(_confirmURI, postConfirmData).execute();
				
				final SharedPreferences.Editor editor = _settingsController.getSharedPreferencesEditor();
				editor.putBoolean("signupConfirmed", true);
				editor.commit();
				
				broadcast.putExtra("confirmed", true);
			}
			
			_context.sendBroadcast(broadcast);
			
		} else {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_CONFIRM_NO_CONNECTION_ERROR);
			_context.sendBroadcast(broadcast);
		}
	}
	
	/*
	 * Unlock track AND download it.
	 * */
	public void unlockTrackWithoutSignup() {
		final TrackVO track = _storageController.getSignUpTrack();
		_storageController.unlockTrack(track);
		_storageController.downloadTrack(track, track.getTrackStateListener());
	}
	
	/**
	 * Blocking call, run from the tasks' doInBackground. It returns the body's lines joined
	 * without line breaks, e.g. "{" and "}" become "{}", or an empty string on a non-200 status or
	 * any exception.
	 */
	public String callWebservice(final String URL, final List<NameValuePair> postData) {	
		final StringBuilder stringBuild = new StringBuilder();
		final HttpClient httpClient = new DefaultHttpClient();
		final HttpPost httpPost = new HttpPost(URL);
		
		
		try {
			// If encoding fails, the post is still sent, just without a form body.
			httpPost.setEntity(new UrlEncodedFormEntity(postData));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		
		try {
			final HttpResponse httpResponse = httpClient.execute(httpPost);								// Execute HTTP Post Request
			final StatusLine statusLine = httpResponse.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				final HttpEntity entity = httpResponse.getEntity();
				final InputStream content = entity.getContent();

				// InputStreamReader uses the platform's default charset to decode the reply.
				final BufferedReader reader = new BufferedReader(new InputStreamReader(content));

	            // Read in the file line by line
	            String line;
	            while((line = reader.readLine()) != null) {
	                stringBuild.append(line); // Add the data to the string
	            }

	            content.close();
				
			} else {
				Log.d(DEBUG_TAG, "Failed to download file");
			}
		} catch(Exception e) {
			Log.d(DEBUG_TAG, "Exception");
		} finally {
			// closes the reply and its connection on every way out
			httpClient.getConnectionManager().shutdown();
		}
		
		return stringBuild.toString();
	}
	
	/**
	 * Reads the signup track's unlocked flag from storage anew on each call.
	 */
	public boolean isTrackUnlocked() {
		return _storageController.getSignUpTrack().getUnlocked();
	}

	private class ConfirmTask extends AsyncTask<String, Void, String> {
		private String _url;
		private List<NameValuePair> _postDataTask;
		
		public ConfirmTask(final String url, final List<NameValuePair> postData) {
			this._url = url;
			this._postDataTask = postData;
		}
		
		@Override
		protected String doInBackground(String... params) {		
			return callWebservice(_url, _postDataTask);
		}
		
        @Override
        protected void onPostExecute(String result) {                                   
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_CONFIRM_FINISHED);
            
            try {
                // An empty result from a failed callWebservice cannot be parsed, so it throws and
                // lands in the catch branch.
                JSONObject jsonObject = new JSONObject(result);
                broadcast.putExtra("confirmed", true);
                Log.d(DEBUG_TAG, jsonObject.toString());
            } catch (Exception e) {
                Log.d(DEBUG_TAG, "jsonObject Exception");
                broadcast.putExtra("confirmed", false);
                // Only this failure path broadcasts from the task; a confirmed=true notice was
                // already sent by confirm.
                _context.sendBroadcast(broadcast);
            }              
        }  
	}
	
	private class SignupTask extends AsyncTask<String, Void, String> {
		private String _url;
		private List<NameValuePair> _postDataTask;
		
		public SignupTask(final String url, final List<NameValuePair> postData) {
			this._url = url;
			this._postDataTask = postData;
		}
		
		@Override
		protected String doInBackground(String... params) {		
			return callWebservice(_url, _postDataTask);
		}
		
        @Override
        protected void onPostExecute(String result) {                                   
        	Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_SIGNUP_FINISHED);
			
			try {
				// Only whether the reply parses is checked; any valid JSON object counts as
				// success, whatever its fields say.
				JSONObject jsonObject = new JSONObject(result);
				broadcast.putExtra("success", true);
				
				// download signup track from web
				final TrackVO track = _storageController.getSignUpTrack();
				// The track is unlocked before its download is started, in the same order as
				// unlockTrackWithoutSignup.
				_storageController.unlockTrack(track);
				_storageController.downloadTrack(track, track.getTrackStateListener());
				
				Log.d(DEBUG_TAG, jsonObject.toString());
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "onPostExecute Exception");
				broadcast.putExtra("success", false);
			}
			
			// Sent on both paths, so listeners always learn the outcome of a started signup.
			_context.sendBroadcast(broadcast);
        }  
	}
	
}
