/*
 * Contract through which the rest of the app reaches the shared controllers, the stored
 * first-start flag and the activity currently registered as in front. ZPlusApplication implements
 * it and exposes its instance through a static getter.
 */
package com.obnotor.zplus.application;

import android.app.Activity;

import com.obnotor.zplus.controller.ZPlusConnectionController;
import com.obnotor.zplus.controller.ZPlusFontController;
import com.obnotor.zplus.controller.ZPlusHeadphonesController;
import com.obnotor.zplus.controller.ZPlusPlayerController;
import com.obnotor.zplus.controller.ZPlusSettingsController;
import com.obnotor.zplus.controller.ZPlusSignupController;
import com.obnotor.zplus.controller.ZPlusSocialMediaController;
import com.obnotor.zplus.controller.ZPlusStorageController;
import com.obnotor.zplus.controller.ZPlusVoucherController;

public interface IZPlusApplication 
{
	void setFirstAppStartDone();
	/**
	 * In ZPlusApplication this reads the same stored flag as getIsFirstStart; the two differ only
	 * in the default used when the flag is missing (true here, false there).
	 */
	Boolean getFirstAppStart();
	
	ZPlusConnectionController getConnectionController();
	ZPlusSettingsController getSettingsController();
	ZPlusStorageController getStorageController();
	ZPlusHeadphonesController getHeadphonesController();
	ZPlusVoucherController getVoucherController();
	ZPlusPlayerController getPlayerController();
	ZPlusSignupController getSignupController();
	ZPlusSocialMediaController getSocialMediaController();
	ZPlusFontController getFontController();
	
	/**
	 * Returns whatever was last passed to setCurrentActivity, or null if nothing has been set.
	 */
	Activity getCurrentActivity();
	void setCurrentActivity(Activity activity);
	
	Boolean getIsFirstStart();
	
}
