/*
 * Intro step where the user picks a headphone type: the ConfigurationView reports the pick through
 * onConfigurationSelected, which opens the demo and finishes this screen. Lifecycle calls are
 * forwarded to the view, and each resume resets the sub-header to match whether headphones are
 * connected.
 */
package com.obnotor.zplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusHeadphonesController;
import com.obnotor.zplus.views.ConfigurationView;

/**
 * Headphone type picker of the intro. A pick is stored by the configuration view; then the intro
 * demo opens.
 */
public class ZPlusIntroConfigActivity extends AppBaseActivity implements ConfigurationView.ConfigurationViewListener {

	private ZPlusHeadphonesController _headphonesController;
	private ConfigurationView _configView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zplus_intro_config);
		_headphonesController = ((IZPlusApplication) getApplication()).getHeadphonesController();

		_configView = (ConfigurationView) findViewById(R.id.configScreenInclude);
		_configView.setConfigurationViewListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_configView.onResumeView();

		TextView subHeader = (TextView) findViewById(R.id.textViewSubHeader);
		// Re-read on every resume, since headphones may be plugged in or out while another screen
		// is in front.
		subHeader.setText(_headphonesController.getHeadphonesConnected() ? R.string.fragment_soundoutput_textview_subheader_headphones
				: R.string.fragment_soundoutput_textview_subheader_noheadphones);
	}

	@Override
	protected void onPause() {
		super.onPause();
		_configView.onPauseView();
	}

	@Override
	public void onConfigurationSelected(int selection) {
		// Guards against a second pick starting the demo twice; the selection value itself is not
		// used here.
		if (!_leavingActivity) {
			_leavingActivity = true;
			startActivity(new Intent(this, ZPlusIntroDemoActivity.class));
			finish();
		}
	}
}
