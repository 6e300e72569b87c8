/*
 * Configuration screen for the audio player; it reuses all of ConfigurationView's headphone-button
 * behaviour and only picks which layout gets inflated.
 */
package com.obnotor.zplus.views;

import android.content.Context;
import android.util.AttributeSet;

import com.alletra.ZPlus.R;

public class ConfigurationAudioPlayerView extends ConfigurationView {

    public ConfigurationAudioPlayerView(Context context) {
		super(context);
	}

    public ConfigurationAudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public ConfigurationAudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void initialise() {
        // Set before super.initialise(), which the base constructor calls and which inflates this
        // id straight away.
        _layoutResourceId = R.layout.view_zplus_configuration_audioplayer;
        super.initialise();
    }
}
