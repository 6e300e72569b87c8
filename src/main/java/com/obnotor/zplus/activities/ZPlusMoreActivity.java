/*
 * Shows a web view with three tabs, About, More Apps and Credits, each loading a URL from string
 * resources and marking its own button selected; About is selected and loaded on create. Social
 * buttons start intents supplied by the shared social media controller. The inherited
 * _leavingActivity flag makes only the first tap on any of these, or on the tutorial button, start
 * an activity. Close finishes the screen.
 */
package com.obnotor.zplus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusSocialMediaController;

public class ZPlusMoreActivity extends AppBaseActivity {

	private Context _context;
    private ZPlusSocialMediaController _socialMediaController;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;

		setContentView(R.layout.activity_zplus_more);
        _socialMediaController = ((IZPlusApplication) getApplication()).getSocialMediaController();

		setupActionBar();
		

		Button buttonAbout = (Button) findViewById(R.id.buttonAbout);
		// Marks About as the starting tab, matching the page loaded below.
		buttonAbout.setSelected(true);

		WebView moreWebView = (WebView) findViewById(R.id.moreWebView);
		// JavaScript and a WebChromeClient are set once, before the first load; tab switches reuse
		// this web view and these settings.
		moreWebView.getSettings().setJavaScriptEnabled(true);
		moreWebView.setWebChromeClient(new WebChromeClient());
		moreWebView.loadUrl(_context.getResources().getString(R.string.url_about));
	}

	public void onTwitterHandler(View v) {
        // Setting the flag before starting means a quick second tap on any guarded button starts
        // nothing more.
        if (!_leavingActivity) {
            _leavingActivity = true;
            startActivity(_socialMediaController.getOpenTwitterIntent());
        }
	}

	public void onFacebookHandler(View v) {
        if (!_leavingActivity) {
            _leavingActivity = true;
            startActivity(_socialMediaController.getOpenFacebookIntent());
        }
	}

	public void onFeedbackHandler(View v) {
        if (!_leavingActivity) {
            _leavingActivity = true;
            // Wraps the mail intent in a chooser titled "Send email", so the user picks the mail
            // app.
            startActivity(Intent.createChooser(_socialMediaController.getFeedbackMailIntent(), "Send email"));
        }
	}



	public void onAboutHandler(View v) {
		// All three tabs are cleared before one is selected, so only the tapped tab shows as
		// selected.
		resetTabButtons();
		
		Button buttonAbout = (Button) findViewById(R.id.buttonAbout);
		buttonAbout.setSelected(true);
		
		WebView moreWebView = (WebView) findViewById(R.id.moreWebView);
		moreWebView.loadUrl(_context.getResources().getString(R.string.url_about));
	}

	public void onMoreAppsHandler(View v) {
		resetTabButtons();
		
		Button buttonMoreApps = (Button) findViewById(R.id.buttonMoreApps);
		buttonMoreApps.setSelected(true);
		
		WebView moreWebView = (WebView) findViewById(R.id.moreWebView);
		moreWebView.loadUrl(_context.getResources().getString(R.string.url_more_apps));
	}

	public void onCreditsHandler(View v) {
		resetTabButtons();
		
		Button buttonCredits = (Button) findViewById(R.id.buttonCredits);
		buttonCredits.setSelected(true);
		
		WebView moreWebView = (WebView) findViewById(R.id.moreWebView);
		moreWebView.loadUrl(_context.getResources().getString(R.string.url_credits));
	}


	
	private void resetTabButtons() {
		Button buttonAbout = (Button) findViewById(R.id.buttonAbout);
		buttonAbout.setSelected(false);

		Button buttonMoreApps = (Button) findViewById(R.id.buttonMoreApps);
		buttonMoreApps.setSelected(false);

		Button buttonCredits = (Button) findViewById(R.id.buttonCredits);
		buttonCredits.setSelected(false);
	}	

	private void setupActionBar() {
		Button tutorialButton = (Button) findViewById(R.id.actionBarTutorialButton);
		tutorialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!_leavingActivity) {
                    _leavingActivity = true;
                    // Opens the intro video screen without finishing this one.
                    Intent tutorialIntent = new Intent(_context, ZPlusIntroVideoActivity.class);
                    startActivity(tutorialIntent);
                }
			}
		});

		Button closeButton = (Button) findViewById(R.id.actionBarCloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close is not guarded by _leavingActivity; it just finishes this screen.
				finish();
			}
		});
	}


}
