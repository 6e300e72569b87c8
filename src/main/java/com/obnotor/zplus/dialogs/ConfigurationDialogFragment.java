/*
 * Shows a dialog with no title bar that hosts a ConfigurationView and reports the outcome to a
 * registered ConfigurationDialogListener. onCreate fetches the headphones controller from the
 * application object, and onCreateDialog builds the dialog and subscribes to the view's selection
 * events. onResume and onPause pair the view's resume and pause calls with registering and
 * unregistering a headphone broadcast receiver. Each time the connection state is read or
 * broadcast, adjustSoundConfig shows or hides a notice that no headphones are attached. A
 * selection reports the controller's headphone type to the listener and then dismisses the dialog,
 * while a cancel reports only the cancel.
 */
package com.obnotor.zplus.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alletra.ZPlus.R;
import com.obnotor.zplus.application.IZPlusApplication;
import com.obnotor.zplus.controller.ZPlusHeadphonesController;
import com.obnotor.zplus.receiver.HeadphoneBroadcastReceiver;
import com.obnotor.zplus.views.ConfigurationView;

public class ConfigurationDialogFragment extends DialogFragment implements ConfigurationView.ConfigurationViewListener
{
   /**
    * Callbacks for the host: finished carries the headphone type read from the controller when a
    * selection is made, and canceled fires when the dialog is cancelled, for example by a touch
    * outside it.
    */
   public interface ConfigurationDialogListener
   {
      void onConfigurationDialogFinished(ConfigurationDialogFragment p_configurationDialogFragment, int p_headphoneConfiguration);
      void onConfigurationDialogCanceled(ConfigurationDialogFragment p_configurationDialogFragment);
   }
   
   private static final String DEBUG_TAG = "ConfigurationDialogFragment";
   
   /**
    * Optional: both callback sites check it for null, so a dialog without a listener still works
    * and simply reports nothing.
    */
   private ConfigurationDialogListener 	_configurationDialogListener;
   private ZPlusHeadphonesController 		_headphonesController;
	
   private Dialog 								_dialog;
	private ConfigurationView                       	_configView;

   
   public void setConfigurationDialogListener(ConfigurationDialogListener p_configurationDialogListener)
   {
      _configurationDialogListener = p_configurationDialogListener;
   }
   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
      // Requires the host activity's application to implement IZPlusApplication, otherwise this
      // cast throws ClassCastException.
      _headphonesController = ((IZPlusApplication)getActivity().getApplication()).getHeadphonesController();
	}
 
 
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
      _dialog = new Dialog(getActivity());

      _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // A touch outside the dialog cancels it, which reaches the listener through onCancel.
      _dialog.setCanceledOnTouchOutside(true);

      _dialog.setContentView(R.layout.dialog_zplus_configuration);

      View configMainLayout = _dialog.findViewById(R.id.configMainLayout);
      configMainLayout.setBackgroundColor(getResources().getColor(R.color.dialogBackground));
      
      _configView = (ConfigurationView) _dialog.findViewById(R.id.configScreenInclude);
      _configView.setConfigurationViewListener(this);  // Registering for events
      
      return _dialog;
	}
	
   
	public void onResume()
	{
     super.onResume();
     
     if (_configView != null)
    	_configView.onResumeView();

      // Sets the notice from the current state first, so it is correct before any broadcast
      // arrives.
      adjustSoundConfig(_headphonesController.getHeadphonesConnected());
      // Registered here and unregistered in onPause, and the two calls must stay paired, because
      // unregistering a receiver that is not registered throws IllegalArgumentException.
      getActivity().registerReceiver(_headphoneChangeBroadcastReceiver, new IntentFilter(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION));
	}

	
	public void onPause()
	{
      super.onPause();
      
      _configView.onPauseView();
      getActivity().unregisterReceiver(_headphoneChangeBroadcastReceiver);
	}
  
   
   @Override
   public void onCancel(DialogInterface dialog)
   {    
      if(_configurationDialogListener != null)
         _configurationDialogListener.onConfigurationDialogCanceled(this);
   }
   
   
   private void adjustSoundConfig(final Boolean p_headphonesConnected)
   {
      // runOnUiThread runs the change at once when already on the UI thread and queues it
      // otherwise. The text view is looked up in the dialog on every run.
      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            TextView textViewHeadphoneInformation = (TextView)_dialog.findViewById(R.id.textViewHeadphoneInformation);
  
            // Unboxes the Boolean, so a null value, such as from a broadcast without the extra,
            // throws NullPointerException here.
            if (p_headphonesConnected)
            {
               // INVISIBLE rather than GONE keeps the view's space in the layout, so the dialog
               // keeps its size when headphones are plugged in or removed.
               textViewHeadphoneInformation.setVisibility(View.INVISIBLE);
               textViewHeadphoneInformation.setText("");
            }
            else
            {
               textViewHeadphoneInformation.setVisibility(View.VISIBLE);
               textViewHeadphoneInformation.setText(getResources().getString(R.string.fragment_soundoutput_textview_subheader_noheadphones));
            }
         }
      });
   }
	
	
	@Override
	public void onConfigurationSelected(int selection)
	{
      // Passes the type the controller currently holds rather than the selection argument. Both
      // the listener and the controller must be set for anything to be reported.
      if (_configurationDialogListener != null && _headphonesController != null)
         _configurationDialogListener.onConfigurationDialogFinished(this, _headphonesController.getHeadphoneType());
		
		// dismiss does not trigger onCancel, so no canceled callback follows the finished one.
		if(_dialog!=null)
      	_dialog.dismiss();
	}
	
	
	private BroadcastReceiver _headphoneChangeBroadcastReceiver = new BroadcastReceiver()
	{
      @Override
      public void onReceive(Context p_context, Intent p_intent)
      {
         if (p_intent.getAction().equals(HeadphoneBroadcastReceiver.BROADCAST_HEADPHONE_ACTION))
         {
            Bundle extras = p_intent.getExtras();
            // Reads the flag from the extra named headphonesConnected. A missing extra yields
            // null, which adjustSoundConfig cannot unbox.
            Boolean headphonesConnected = (Boolean)extras.get("headphonesConnected");
            
            adjustSoundConfig(headphonesConnected);
         }
      }
	};
}
