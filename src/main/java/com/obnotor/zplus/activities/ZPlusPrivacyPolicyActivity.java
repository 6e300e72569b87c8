/*
 * Shows a web page, whose address comes from a string resource, in a JavaScript-enabled WebView
 * beneath a close button that finishes the activity. Its redeem handler unlocks the track through
 * the application's signup controller without any signup, then shows a success dialog whose accept
 * button dismisses it and closes this screen.
 */
package com.obnotor.zplus.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.ZPlusApplication;
import com.obnotor.zplus.dialogs.ZPlusSimpleDialogFragment;

public class ZPlusPrivacyPolicyActivity extends AppBaseActivity
{

	private Context _context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Held only to read the policy address from resources when the page is loaded below.
		_context = this;
		setContentView(R.layout.activity_zplus_privacy_policy);
		
		setupActionBar();
		
		// setup privacy policy webview
		WebView privacyPolicyWebView = (WebView) findViewById(R.id.privacyPolicyWebView);
		privacyPolicyWebView.getSettings().setJavaScriptEnabled(true);
		// Each link the page follows is loaded into this same view by the explicit loadUrl call,
		// so navigation stays inside this screen.
		privacyPolicyWebView.setWebViewClient(new WebViewClient()
		{
		
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		privacyPolicyWebView.loadUrl(_context.getResources().getString(R.string.url_privacy_policy));
	}

	/**
	 * The unlock runs before the dialog is built, so it has taken effect even if the user never
	 * taps accept.
	 */
	public void redeemWithoutEmailHandler(View view)
	{
		((ZPlusApplication) getApplication()).getSignupController().unlockTrackWithoutSignup();
		final ZPlusSimpleDialogFragment confirmFinishedDialog = new ZPlusSimpleDialogFragment();
		String title = getString(R.string.activity_signupconfirm_dialog_success_title);
		String message = getString(R.string.activity_signupconfirm_dialog_success_text);
		
		OnClickListener dialogOnClickListener = new OnClickListener()
		{
		
			@Override
			public void onClick(View v)
			{
				confirmFinishedDialog.dismiss();
				// The outer this is named because a bare this inside the listener refers to the
				// listener.
				ZPlusPrivacyPolicyActivity.this.finish();
			}
		};
		
		confirmFinishedDialog.setTitle(title);
		confirmFinishedDialog.setMessage(message);
		confirmFinishedDialog.setAcceptButtonClickListener(dialogOnClickListener);
		confirmFinishedDialog.show(getSupportFragmentManager(), "");
	
	}

	private void setupActionBar()
	{
		Button closeButton = (Button) findViewById(R.id.actionBarCloseButton);
		closeButton.setOnClickListener(new OnClickListener()
		{
		
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
