/*
 * Runs a voucher entry dialog that steps through four ViewFlipper pages: entry (child 0), progress
 * (1), error (2) and success (3). Pressing verify hands the typed text to the voucher controller
 * and switches to the progress page. The result comes back as a broadcast, which onResume
 * subscribes to and onPause unsubscribes from. A verified broadcast moves to the success or error
 * page and, on success, notifies the listener, while a no-connection broadcast opens an
 * InternetConnectionDialogFragment over it. Retry returns to the entry page, and both cancel and
 * finish only dismiss the dialog.
 */
package com.obnotor.zplus.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusVoucherController;
import com.obnotor.zplus.views.CustomEditText;

public class VoucherDialogFragment extends DialogFragment
{
	private static final String DEBUG_TAG = "VoucherDialogFragment";
	
	private ZPlusVoucherController _zPlusVoucherController;
	/**
	 * Optional, and only told about a successful verification, never about a failure or a
	 * dismissal.
	 */
	private VoucherDialogListener _voucherDialogListener;
	private Dialog _dialog;
	
	private CustomEditText _voucherEditText;
	
	public interface VoucherDialogListener
	{
		void onVoucherVerifiedSuccessfully();
	}
	
	public void setVoucherDialogListener(VoucherDialogListener p_voucherDialogListener)
	{
		_voucherDialogListener = p_voucherDialogListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires the host activity's application to implement IZPlusApplication, otherwise this
		// cast throws ClassCastException.
		_zPlusVoucherController = ((IZPlusApplication) getActivity().getApplication()).getVoucherController();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		_dialog = new Dialog(getActivity());
		
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		_dialog.setContentView(R.layout.dialog_zplus_voucher);
		
		// Kept in a field so that onResume and onPause can attach and detach its focus listener.
		// This relies on onCreateDialog having run before onResume.
		_voucherEditText = (CustomEditText) _dialog.findViewById(R.id.voucherEditText);
		
		Button voucherVerifyButton = (Button) _dialog.findViewById(R.id.voucherVerifyButton);
		voucherVerifyButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Log.d("voucherVerifyButton", "onClick");
				
				// Looks up the same voucherEditText view again, this time as a plain TextView.
				TextView voucherText = (TextView) _dialog.findViewById(R.id.voucherEditText);
				// No result is used here; the page only changes once the receiver gets a verified
				// broadcast.
				_zPlusVoucherController.validateVoucher(voucherText.getText().toString());
				
				// The progress page stays until a verified broadcast arrives. A no-connection
				// broadcast leaves it showing beneath the connection notice.
				showStatusScreen();
			}
		});
		
		Button voucherVerifyRetryButton = (Button) _dialog.findViewById(R.id.voucherVerifyRetryButton);
		voucherVerifyRetryButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Log.d("voucherVerifyRetryButton", "onClick");
				
				// Only flips back to the entry page, so the typed text is still in the field.
				showVerifyScreen();
				
			}
		});
		
		Button voucherVerifyCancelButton = (Button) _dialog.findViewById(R.id.voucherVerifyCancelButton);
		voucherVerifyCancelButton.setOnClickListener(new View.OnClickListener()
      {
         
         @Override
         public void onClick(View v)
         {
            Log.d("voucherVerifyCancelButton", "onClick");

            // Cancel behaves exactly like finish and makes no listener call.
            startTrackList();
         }
      });
		
		Button voucherVerifyFinishButton = (Button) _dialog.findViewById(R.id.voucherVerifyFinishButton);
		voucherVerifyFinishButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Log.d("voucherVerifyFinishButton", "onClick");
				startTrackList();
			}
		});
		
		return _dialog;
	}

	public void onResume()
	{
      super.onResume();
      
      // Attached here and cleared in onPause, so it is active only while the fragment is resumed.
      // When the field loses focus, the soft keyboard is hidden for its window.
      _voucherEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
         public void onFocusChange(View v, boolean hasFocus)
         {
            if(!hasFocus)
            {
               InputMethodManager imm = (InputMethodManager) _dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
         }
		});
      
      IntentFilter receiverFilter = new IntentFilter();
      receiverFilter.addAction(ZPlusVoucherController.BROADCAST_VOUCHER_VERIFIED);
      receiverFilter.addAction(ZPlusVoucherController.BROADCAST_VOUCHER_NO_CONNECTION_ERROR);
      
      // Must stay paired with the unregister call in onPause, because unregistering a receiver
      // that is not registered throws IllegalArgumentException.
      getActivity().registerReceiver(_voucherValidationBroadcastReceiver, receiverFilter);
	}
	
	public void onPause()
	{
		super.onPause();
		_voucherEditText.setOnFocusChangeListener(null);
		getActivity().unregisterReceiver(_voucherValidationBroadcastReceiver);
	}

	/**
	 * The single exit path for both the cancel and finish buttons.
	 */
	private void startTrackList()
	{
      _dialog.dismiss();
	}
	
	private void validationFinished(Boolean p_valid)
	{
		// Calls toString on the flag and then unboxes it, so a null flag from a broadcast without
		// the extra throws NullPointerException.
		Log.d(DEBUG_TAG, "validationFinished " + p_valid.toString());
		
		if (p_valid)
		{
			// The page is switched before the listener is notified, so the success page is already
			// showing when the listener runs.
			showSuccessView();
			
			if(_voucherDialogListener != null)
				_voucherDialogListener.onVoucherVerifiedSuccessfully();
		}
		else
		{
			showErrorScreen();
		}
	}
	
	private void showVerifyScreen()
	{
		ViewFlipper voucherViewFlipper = (ViewFlipper) _dialog.findViewById(R.id.voucherViewFlipper);
		voucherViewFlipper.setDisplayedChild(0);
	}

	private void showStatusScreen()
	{
		{
			ViewFlipper voucherViewFlipper = (ViewFlipper) _dialog.findViewById(R.id.voucherViewFlipper);
			voucherViewFlipper.setDisplayedChild(1);
			
			TextView voucherDebugTextView = (TextView) _dialog.findViewById(R.id.voucherVerifyTextView);
			voucherDebugTextView.setText(getResources().getString(R.string.activity_zplus_voucher_progress));
		}
	}
	
	private void showSuccessView()
	{
		
		TextView voucherVerifySuccessTextView = (TextView) _dialog.findViewById(R.id.voucherVerifySuccessTextView);
		voucherVerifySuccessTextView.setText(getResources().getString(R.string.activity_zplus_voucher_success));
	
		ViewFlipper voucherViewFlipper = (ViewFlipper) _dialog.findViewById(R.id.voucherViewFlipper);
		// These child indices must match the order of the flipper's children in the voucher
		// layout; success is 3 and error is 2.
		voucherViewFlipper.setDisplayedChild(3);
	}
	
	private void showErrorScreen()
	{
		TextView voucherVerifyErrorTextView = (TextView) _dialog.findViewById(R.id.voucherVerifyErrorTextView);
		voucherVerifyErrorTextView.setText(getResources().getString(R.string.activity_zplus_voucher_errortext));
		
		ViewFlipper voucherViewFlipper = (ViewFlipper) _dialog.findViewById(R.id.voucherViewFlipper);
		voucherViewFlipper.setDisplayedChild(2);
	}
	
	private BroadcastReceiver _voucherValidationBroadcastReceiver = new BroadcastReceiver()
	{
		
		@Override
	  	public void onReceive(Context p_context, Intent p_intent)
	  	{
			if(p_intent.getAction().equals(ZPlusVoucherController.BROADCAST_VOUCHER_VERIFIED))
			{	
				Bundle extras = p_intent.getExtras();
		      
				Boolean valid = (Boolean)extras.get("valid");
				
				validationFinished(valid);
			}
			else if(p_intent.getAction().equals(ZPlusVoucherController.BROADCAST_VOUCHER_NO_CONNECTION_ERROR))
			{
				InternetConnectionDialogFragment noInternetAlert = new InternetConnectionDialogFragment();
				
				// Each no-connection broadcast shows a new notice with an empty tag.
				noInternetAlert.show(getActivity().getSupportFragmentManager(),"");
			}
		}
	};
}
