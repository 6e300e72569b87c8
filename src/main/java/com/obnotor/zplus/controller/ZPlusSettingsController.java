/*
 * Hands out the app's private SharedPreferences file under a name fixed at construction, so
 * callers share one settings store.
 */
package com.obnotor.zplus.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class ZPlusSettingsController {

	private static final String DEBUG_TAG	= "ZPlusSignupController";
	private String _preferencesFileName;
	private Context _context;

	public ZPlusSettingsController(Context context, String preferencesFileName) {
		super();
		_context = context;
		_preferencesFileName = preferencesFileName;
	}
	
	public SharedPreferences getSharedPreferences() {
		// Looked up on each call; the editor below changes nothing until the caller commits or
		// applies it.
		return _context.getSharedPreferences(_preferencesFileName, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences.Editor getSharedPreferencesEditor() {
		return _context.getSharedPreferences(_preferencesFileName, Context.MODE_PRIVATE).edit();
	}
	
}
