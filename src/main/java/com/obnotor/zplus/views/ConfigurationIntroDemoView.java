/*
 * Configuration screen for the intro demo, sharing every button and headphone behaviour of
 * ConfigurationView and differing only in the inflated layout.
 */
package com.obnotor.zplus.views;

import android.content.Context;
import android.util.AttributeSet;

import com.alletra.ZPlus.R;

public class ConfigurationIntroDemoView extends ConfigurationView {

    public ConfigurationIntroDemoView(Context context) {
		super(context);
	}

    public ConfigurationIntroDemoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public ConfigurationIntroDemoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void initialise() {
        // Must be assigned here rather than in a constructor, because the base constructor
        // inflates it before any subclass constructor body runs.
        _layoutResourceId = R.layout.view_zplus_configuration_demo;
        super.initialise();
    }

}
