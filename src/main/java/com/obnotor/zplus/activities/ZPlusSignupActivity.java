/*
 * Collects a name and email, checks them, and passes a valid pair to the application's signup
 * controller, whose broadcasts later drive the result dialogs. The receiver is registered in
 * onResume and unregistered in onPause, so finished and no-connection events are handled only
 * while the screen is in front. Success shows a dialog that closes the screen, a service error
 * shows one that only closes itself, and a missing connection shows the connection dialog.
 * Resuming after the track is unlocked closes the screen at once, and a guarded handler opens the
 * privacy policy screen.
 */
package com.obnotor.zplus.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusSignupController;
import com.obnotor.zplus.dialogs.InternetConnectionDialogFragment;
import com.obnotor.zplus.dialogs.ZPlusSimpleDialogFragment;

public class ZPlusSignupActivity extends AppBaseActivity
{

	private static final String DEBUG_TAG = ZPlusSignupActivity.class.getSimpleName();
	private ZPlusSignupController _signupController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zplus_signup);

		_signupController = ((IZPlusApplication) getApplication()).getSignupController();

		setupActionBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction(ZPlusSignupController.BROADCAST_SIGNUP_FINISHED);
		receiverFilter.addAction(ZPlusSignupController.BROADCAST_SIGNUP_NO_CONNECTION_ERROR);

		registerReceiver(_signupFinishedBroadcastReceiver, receiverFilter);

		// Checked on every resume, not only at creation, so an unlock reported by the controller
		// while another screen was in front closes this form on return.
		if (_signupController.isTrackUnlocked())
		{
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(_signupFinishedBroadcastReceiver);
	}

	/**
	 * Used to build the privacy policy intent; inside the receiver the onReceive parameter of the
	 * same name shadows it.
	 */
	final Context context = this;

	private BroadcastReceiver _signupFinishedBroadcastReceiver = new BroadcastReceiver()
	{
	@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ZPlusSignupController.BROADCAST_SIGNUP_FINISHED))
			{
				Bundle extras = intent.getExtras();
				signupFinished(extras);
			}
			else if (intent.getAction().equals(ZPlusSignupController.BROADCAST_SIGNUP_NO_CONNECTION_ERROR))
			{
				InternetConnectionDialogFragment noInternetAlert = new InternetConnectionDialogFragment();
		        noInternetAlert.show(getSupportFragmentManager(), "");
			}
		}
	};

	private void setupActionBar()
	{
		Button cancelButton = (Button) findViewById(R.id.actionBarSignupCancelButton);
		cancelButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)

			{
				finish();
			}
		});
	}

	public void sendMailHandler(View view)
	{
		String name = ((EditText) findViewById(R.id.signupNameEditText)).getText().toString();
		String email = ((EditText) findViewById(R.id.signUpEmailEditText)).getText().toString();

		Boolean error = false;
		String errorMessage = "";
		// Only one message is shown, and a blank field takes precedence over a bad address.
		// Whitespace is not trimmed, so a name of two spaces counts as filled.
		if (name.equals("") || email.equals(""))
		{
			error = true;
			errorMessage = getString(R.string.activity_signup_error_dialog_values_missing);
		}
		else if (!(Patterns.EMAIL_ADDRESS.matcher(email).matches()))
		{
			error = true;
			errorMessage = getString(R.string.activity_signup_error_dialog_email_wrong);
		}

		if (!error)
		{
			// Nothing is returned here; the outcome reaches the user through the receiver's
			// finished or no-connection broadcast.
			_signupController.signup(name, email);
		}
		else
		{
			final ZPlusSimpleDialogFragment errorAlert = new ZPlusSimpleDialogFragment();
			String title = getString(R.string.activity_signup_error_dialog_title);

			OnClickListener dialogOnClickListener = new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					errorAlert.dismiss();
				}
			};

			errorAlert.setTitle(title);
			errorAlert.setMessage(errorMessage);
			errorAlert.setAcceptButtonClickListener(dialogOnClickListener);
			errorAlert.show(getSupportFragmentManager(), "");
		}

	}

	public void privacyPolicyHandler(View view)
	{
		// The inherited flag makes repeated taps start the policy screen only once; this class
		// sets it but never clears it.
		if (!_leavingActivity)
		{
			_leavingActivity = true;
			Intent privacyPolicyIntent = new Intent(context, ZPlusPrivacyPolicyActivity.class);
			startActivity(privacyPolicyIntent);
		}
	}

	private void signupFinished(Bundle extras)
	{
		// getBoolean yields false when the extra is absent, so a broadcast without it is shown as
		// a service error.
		Boolean success = extras.getBoolean("success");

		final ZPlusSimpleDialogFragment signupFinishedDialog = new ZPlusSimpleDialogFragment();
		String title;
		String message;
		OnClickListener dialogOnClickListener;
		if (success)
		{
			title = getString(R.string.activity_signup_success_dialog_title);
			message = getString(R.string.activity_signup_success_dialog_text);
			dialogOnClickListener = new OnClickListener()
			{
			
				@Override
				public void onClick(View v)
				{
					finish();
					signupFinishedDialog.dismiss();
				}
			};
		}
		else
		{
			title = getString(R.string.activity_signup_error_dialog_webservice_title);
			message = getString(R.string.activity_signup_error_dialog_webservice_text);
			// On failure the form stays open, keeping the entered values for another try.
			dialogOnClickListener = new OnClickListener()
			{
			
				@Override
				public void onClick(View v)
				{
					signupFinishedDialog.dismiss();
				}
			};
		}

		signupFinishedDialog.setTitle(title);
		signupFinishedDialog.setMessage(message);
		signupFinishedDialog.setAcceptButtonClickListener(dialogOnClickListener);
		signupFinishedDialog.show(getSupportFragmentManager(), "");
	}
}
