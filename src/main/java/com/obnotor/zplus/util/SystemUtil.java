/*
 * Static helpers reading the device build, default locale and this app's package metadata. One
 * builds a user agent string. The other decides from the recorded installer package name, or, when
 * none is recorded, from the manufacturer, which value to return.
 */
package com.obnotor.zplus.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class SystemUtil {
	
	public static String getUserAgent(Context context) {
		String versionName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Gives "ZPlus <versionName> (<manufacturer> <model>; <release>; <locale>)"; the version
		// part stays empty when the package lookup fails.
		return "ZPlus "+versionName+" ("+Build.MANUFACTURER+" "+ Build.MODEL+"; "+Build.VERSION.RELEASE+"; "+Locale.getDefault()+")";
	}
	
	/**
	 * 
	 * @param context
	 * @return true if APK was installed by Amazon´s App Store, or if no installer is known and the device is made by Amazon
	 */
	public static boolean isRunningOnAmazonDevice(Context context) {
		 PackageManager pkgMrg = context.getPackageManager();

	        try {
	        	
	            ApplicationInfo appInfo = pkgMrg.getApplicationInfo(context.getPackageName(), 0);
	            String packName = pkgMrg.getInstallerPackageName(appInfo.packageName);
	            
	            // With no recorded installer, the result depends only on an exact, case-sensitive
	            // match of the manufacturer string.
	            if (packName == null)
	            	return Build.MANUFACTURER.equals("Amazon");
	            // Amazon: com.amazon.venezia

	            if ("com.amazon.venezia".equals(packName)) {
	            	return true;
	            }
	            
	        } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

	        // Reached for any other installer name or when the package lookup throws.
	        return false;
	}
}
