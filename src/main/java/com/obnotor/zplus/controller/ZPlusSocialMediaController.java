/*
 * Builds Intents for opening the Facebook or Twitter pages and for composing an email, and tells
 * whether those two apps are installed. The open methods probe the package manager for the app's
 * package and choose the app-specific URL resource when it is found, falling back to the web URL
 * otherwise. getFeedbackMailIntent assembles a body with the device model, Android release and the
 * app's version name, then hands it to getOpenNewMailIntent. Nothing is started here; callers must
 * launch the returned Intents themselves.
 */
package com.obnotor.zplus.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.alletra.ZPlus.R;

public class ZPlusSocialMediaController {
	private final static String DEBUG_TAG = ZPlusSocialMediaController.class.getSimpleName();
	private Context _context;
	
	public ZPlusSocialMediaController(Context context) {
		_context = context;
	}
	
	/**
	 * Returns true only when the package lookup succeeds; NameNotFoundException gives false, so
	 * the boxed result is never null.
	 */
	public Boolean getIsFacebookAppInstalled() {
		boolean isInstalled;
		
		try {
            @SuppressWarnings("unused")
			ApplicationInfo info = _context.getPackageManager().getApplicationInfo("com.facebook.katana", 0 );
            isInstalled = true;
        } 
        catch( PackageManager.NameNotFoundException e ){
           isInstalled = false;
        }
        
        return isInstalled;
	}
	
	public Intent getOpenFacebookIntent() {
		Intent intent;
		
		try {
			// The returned info is ignored; the call serves only as a presence test, and any
			// exception, not just a missing package, selects the web URL.
			_context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_context.getResources().getString(R.string.url_app_facebook))); 
		} catch (final Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_context.getResources().getString(R.string.url_facebook)));
		}
		
		return intent;
	}
	
	public Boolean getIsTwitterAppInstalled() {
		boolean isInstalled;
		
		try {
            @SuppressWarnings("unused")
			ApplicationInfo info = _context.getPackageManager().getApplicationInfo("com.twitter.android", 0 );
            isInstalled = true;
        } 
        catch( PackageManager.NameNotFoundException e ){
           isInstalled = false;
        }
        
        return isInstalled;
	}
	
	public Intent getOpenTwitterIntent() {
		Intent intent;
		
		try {
			_context.getPackageManager().getPackageInfo("com.twitter.android", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_context.getResources().getString(R.string.url_app_twitter))); 
		} catch (final Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_context.getResources().getString(R.string.url_twitter)));
		}
		
		return intent;
	}
	
	/**
	 * The address goes into a one-element array because EXTRA_EMAIL takes a String array.
	 */
	public Intent getOpenNewMailIntent(final String email, final String subject, final String text) {
		Intent i = new Intent(Intent.ACTION_SEND); 
		i.setType("plain/text");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		
		return i;
	}
	
	public Intent getFeedbackMailIntent() {
		String emailAddress = "info@mail.example";
		String subject = "Z+ Feedback";
		
		String deviceName = Build.MODEL;
		String deviceSystemVersion = Build.VERSION.RELEASE;
		// This text stays in the body if looking up the app's own package fails.
		String appVersion = "(unknown version)";
		
		try {
			final PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		// The leading blank lines leave room for the user's message above the device details.
		String text = "\n\n\n\n\n";
		text += "---\n";
		text += "Device Info:\n";
		text += deviceName + ", Android Version " + deviceSystemVersion + "\n";
		text += "App Version " + appVersion;
		
		return getOpenNewMailIntent(emailAddress, subject, text);
	}
}
