/*
 * Process-wide Application that copies bundled assets into the app's data directory, builds the
 * shared controllers, records whether this launch is the first, and starts push messaging. The
 * constructor stores the instance in a static field, so any code can reach the controllers through
 * getZPlusApplication. Controllers are created only in onCreate, in an order where each one's
 * constructor arguments already exist. The getters return null until onCreate has run.
 */
package com.obnotor.zplus.application;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.obnotor.zplus.controller.ZPlusConnectionController;
import com.obnotor.zplus.controller.ZPlusFontController;
import com.obnotor.zplus.controller.ZPlusHeadphonesController;
import com.obnotor.zplus.controller.ZPlusPlayerController;
import com.obnotor.zplus.controller.ZPlusSettingsController;
import com.obnotor.zplus.controller.ZPlusSignupController;
import com.obnotor.zplus.controller.ZPlusSocialMediaController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.controller.ZPlusVoucherController;
import com.obnotor.zplus.model.TrackVO;
import com.obnotor.zplus.receiver.IntentReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessageJavaScript;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ZPlusApplication extends Application implements IZPlusApplication
{
	private static final String DEBUG_TAG = "ZPlusApplication";
	
	/**
	 * Assigned in the constructor, so it refers to the most recently constructed instance; Android
	 * builds one Application per process.
	 */
	private static IZPlusApplication _application;

	// Controllers
	private ZPlusConnectionController _zPlusConnectionController;
	private ZPlusSettingsController _zPlusSettingsController;
	private ZPlusStorageController _zPlusStorageController;
	private ZPlusHeadphonesController _zPlusHeadphonesController;
	private ZPlusVoucherController _zplusVoucherController;
	private ZPlusSignupController _zplusSignupController;
	private ZPlusPlayerController _zPlusPlayerController;
	private ZPlusSocialMediaController _zplusSocialMediaController;
	private ZPlusFontController _zplusFontController;
	
	private Activity _currentActivity = null;

	public static IZPlusApplication getZPlusApplication()
	{
		return _application;
	}

	public ZPlusApplication()
	{
		_application = this;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Runs before any controller exists and depends only on the static file list from
		// ZPlusStorageController.
		this.copyBundledPListsToDocumentsFolder();

		_zPlusConnectionController = new ZPlusConnectionController(this);
		_zPlusSettingsController = new ZPlusSettingsController(this, "ZPlus_MOS_Preferences");
		_zPlusStorageController = new ZPlusStorageController(this, _zPlusConnectionController);

		// Needs the storage controller's track list, so it must come after that controller is
		// built.
		this.copyBundledDTSAssetsToDocumentsFolder();

		// The next four controllers take earlier ones as arguments; building one before its
		// dependencies would pass in null.
		_zPlusHeadphonesController = new ZPlusHeadphonesController(this,_zPlusSettingsController);
		_zPlusPlayerController = new ZPlusPlayerController(this, _zPlusHeadphonesController, _zPlusStorageController);
		_zplusVoucherController = new ZPlusVoucherController(this, _zPlusSettingsController, _zPlusConnectionController, _zPlusStorageController);
		_zplusSignupController = new ZPlusSignupController(this, _zPlusSettingsController, _zPlusConnectionController, _zPlusStorageController);
		_zplusSocialMediaController = new ZPlusSocialMediaController(this);
		_zplusFontController = new ZPlusFontController(this, getAssets());
		
		// True when the key is already stored from an earlier run. On the first launch the key is
		// absent, so it is written as true. On any later launch it exists, so it is reset to
		// false, whether or not setFirstAppStartDone was called.
		Boolean fs = _zPlusSettingsController.getSharedPreferences().contains("isFirstStart");
		SharedPreferences.Editor editor = _zPlusSettingsController.getSharedPreferencesEditor();
		
		if (fs == false){
			editor.putBoolean("isFirstStart", true);
		}
		else{
			editor.putBoolean("isFirstStart", false);
		}
		editor.putBoolean("headhoneInfoInPlayer", true);
		
		// commit writes synchronously, so the flags are stored before push setup starts.
		editor.commit();
		
		//PUSH
        UAirship.takeOff(this);
        
        // Push setup runs after takeOff, which it follows here.
        PushManager.shared().setIntentReceiver(IntentReceiver.class);
        PushManager.enablePush();
        // Rich push messages see the JavaScript interface under the name "urbanairship".
        RichPushManager.setJavascriptInterface(RichPushMessageJavaScript.class, "urbanairship");
	}
	
	@Override
	public void setFirstAppStartDone(){
		
		SharedPreferences.Editor editor = _zPlusSettingsController.getSharedPreferencesEditor();
		editor.putBoolean("isFirstStart", false);
		editor.commit();
	}
	
	@Override
	public Boolean getFirstAppStart(){
		
		// The default true only applies if the key is missing. Once onCreate has committed, the
		// key always exists.
		return _zPlusSettingsController.getSharedPreferences().getBoolean("isFirstStart", true);
		
	}
	
	@Override
	public Boolean getIsFirstStart(){
		
		// Same key as getFirstAppStart, but a missing key reads as false here.
		return _zPlusSettingsController.getSharedPreferences().getBoolean("isFirstStart", false);
	}

	@Override
	public ZPlusConnectionController getConnectionController()
	{
		return _zPlusConnectionController;
	}

	@Override
	public ZPlusSettingsController getSettingsController()
	{
		return _zPlusSettingsController;
	}

	@Override
	public ZPlusStorageController getStorageController()
	{
		return _zPlusStorageController;
	}

	@Override
	public ZPlusHeadphonesController getHeadphonesController()
	{
		return _zPlusHeadphonesController;
	}

	@Override
	public ZPlusPlayerController getPlayerController()
	{
		return _zPlusPlayerController;
	}

	@Override
	public ZPlusVoucherController getVoucherController()
	{
		return _zplusVoucherController;
	}
	
	@Override
	public ZPlusSignupController getSignupController()
	{
		return _zplusSignupController;
	}
	
	@Override
	public ZPlusSocialMediaController getSocialMediaController(){
		
		return this._zplusSocialMediaController;
	}
	
	@Override
	public ZPlusFontController getFontController(){
		
		return this._zplusFontController;
	}
	
	@Override
	public Activity getCurrentActivity(){
		
		return this._currentActivity;
	}
	
	@Override
	public void setCurrentActivity(Activity currentActivity){
		
		this._currentActivity = currentActivity;
	}
	
	/**
	 * Only tracks marked as bundled are copied, each as its file name plus ".ogg" under the data
	 * directory.
	 */
	private void copyBundledDTSAssetsToDocumentsFolder()
	{	
		ArrayList<TrackVO> trackList = this.getStorageController().getTrackArrayList();
		for (TrackVO trackVO : trackList)
		{
			if (trackVO.getBundled())
			{
				this.copyAssetToDocumentsFolder(trackVO.getFile() + ".ogg", this.getApplicationInfo().dataDir);
			}
		}
	}
	
	private void copyBundledPListsToDocumentsFolder()
	{
		// Each name is copied as-is to the same relative path under the data directory.
		String[] files = ZPlusStorageController.getFileList();
		
		for (String file : files)
		{
			this.copyAssetToDocumentsFolder(file, this.getApplicationInfo().dataDir);
		}
	}
	
	/**
	 * Returns false only when an IOException occurs while opening or copying. An output file that
	 * already exists counts as success and is left untouched, so a newer asset never replaces an
	 * older copy.
	 */
	public boolean copyAssetToDocumentsFolder(String asset, String outDir)
	{
		boolean success = true;

		AssetManager assets = this.getAssets();

		InputStream in = null;
		OutputStream out = null;

		try
		{
			in = assets.open(asset);
			// The asset path keeps its subfolders. For example, "a/b.plist" becomes
			// dataDir/a/b.plist, which is why the parent folders are created below.
			File outputFile = new File(outDir, asset);

			if (!outputFile.exists())
			{
				File dir = outputFile.getParentFile();
				// The result of mkdirs is ignored. If the folder cannot be made, FileOutputStream
				// throws and the copy returns false.
				dir.mkdirs();

				out = new FileOutputStream(outputFile);
				// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
				// Each stream is nulled once closed, so the finally block does not close it a
				// second time.
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			}

		}
		catch (IOException e)
		{
			Log.e(DEBUG_TAG, "Failed to copy asset", e);
			success = false;
		}
		finally
		{
			// Closes only the streams an exception left open. A failure to close is logged but
			// does not change the returned result.
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				Log.e(DEBUG_TAG, "Failed to close asset", e);
			}
		}
		return success;
	}

}
