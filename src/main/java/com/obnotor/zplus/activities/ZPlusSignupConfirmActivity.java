/*
 * Confirms a signup from the link that opened the screen, reading an id and a second value from
 * the link's path and passing them to the application's signup controller. A broadcast receiver,
 * active between onResume and onPause, turns the controller's result into a success or error
 * dialog, or shows the connection dialog when there is no connection. The button of either result
 * dialog opens the store screen. The link is sent at most once per instance, and never from a
 * screen restored from saved state.
 */
package com.obnotor.zplus.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusSignupController;
import com.obnotor.zplus.dialogs.InternetConnectionDialogFragment;
import com.obnotor.zplus.dialogs.ZPlusSimpleDialogFragment;

import java.util.List;

public class ZPlusSignupConfirmActivity extends AppBaseActivity
{
	private static final String DEBUG_TAG = ZPlusSignupConfirmActivity.class.getSimpleName();

	private ZPlusSignupController _zPlusSignupController;
	/**
	 * Set once the link has been handled, so later resumes of the same instance skip it.
	 */
	private boolean _linkConfirmed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zplus_signup_confirm);

		_zPlusSignupController = ((IZPlusApplication) getApplication()).getSignupController();
		// a recreated screen has sent its link already
		_linkConfirmed = savedInstanceState != null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction(ZPlusSignupController.BROADCAST_CONFIRM_FINISHED);
		receiverFilter.addAction(ZPlusSignupController.BROADCAST_CONFIRM_NO_CONNECTION_ERROR);
		registerReceiver(_confirmFinishedBroadcastReceiver, receiverFilter);

		// confirm with the values from the path of the link that opened this activity
		Uri data = getIntent().getData();
		// The link's values are sent on the first resume only, not each time the screen returns
		// to the front.
		if (data != null && !_linkConfirmed)
		{
			_linkConfirmed = true;
			List<String> params = data.getPathSegments();
			// At least three segments are needed: for a path /c/42/abc the segments are c, 42 and
			// abc, so confirm receives 42 and abc. Shorter paths send nothing, and no dialog
			// follows. Integer.decode also reads 0x2A as 42.
			if (params.size() > 2)
			{
				try
				{
					_zPlusSignupController.confirm(Integer.decode(params.get(1)), params.get(2));
				}
				catch (NumberFormatException e)
				{
					// a link whose id is not a number is not confirmed
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(_confirmFinishedBroadcastReceiver);
	}

	/**
	 * Used by the dialog listener, where a bare this would be the listener, to start the store
	 * screen.
	 */
	final Context context = this;

	private BroadcastReceiver _confirmFinishedBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ZPlusSignupController.BROADCAST_CONFIRM_FINISHED))
			{
				Bundle extras = intent.getExtras();
				confirmFinishedHandler(extras);
			}
			else if (intent.getAction().equals(ZPlusSignupController.BROADCAST_CONFIRM_NO_CONNECTION_ERROR))
			{
				InternetConnectionDialogFragment noInternetAlert = new InternetConnectionDialogFragment();
				noInternetAlert.show(getSupportFragmentManager(), "");
			}
		}
	};

	private void confirmFinishedHandler(Bundle extras)
	{
		// The broadcast must carry a confirmed Boolean, since the value is unboxed by the if
		// below.
		Boolean confirmed = (Boolean) extras.get("confirmed");

		final ZPlusSimpleDialogFragment confirmFinishedDialog = new ZPlusSimpleDialogFragment();
		String title;
		String message;
		if (confirmed)
		{
			title = getString(R.string.activity_signupconfirm_dialog_success_title);
			message = getString(R.string.activity_signupconfirm_dialog_success_text);
		}
		else
		{
			title = getString(R.string.activity_signupconfirm_dialog_error_title);
			message = getString(R.string.activity_signupconfirm_dialog_error_text);
		}

		// Both outcomes share this listener, which opens the store screen; this activity is not
		// finished here.
		OnClickListener dialogOnClickListener = new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, ZPlusStoreActivity.class);
				context.startActivity(intent);
				confirmFinishedDialog.dismiss();
			}
		};

		confirmFinishedDialog.setTitle(title);
		confirmFinishedDialog.setMessage(message);
		confirmFinishedDialog.setAcceptButtonClickListener(dialogOnClickListener);
		confirmFinishedDialog.show(getSupportFragmentManager(), "");
	}
}
