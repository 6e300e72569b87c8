/*
 * Loads the app's one font from the assets when constructed and hands that same Typeface to every
 * caller of getAppFontTypeface.
 */
package com.obnotor.zplus.controller;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class ZPlusFontController
{
	private static final String DEBUG_TAG = "ZPlusFontController";

	private Context _context;
	
	private Typeface _typeface;
	
	public ZPlusFontController(Context context, AssetManager assetManager){
		
		_context = context;
		_typeface = Typeface.createFromAsset(assetManager,"fonts/DINNextLTPro-Light.otf");
	}
	
	public Typeface getAppFontTypeface(){
		
		return this._typeface;
	}
}
