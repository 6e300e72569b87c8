/*
 * Shows a fixed notice that no internet connection is available. The dialog has no title bar,
 * takes both texts from string resources and has a single OK button that dismisses it.
 */
package com.obnotor.zplus.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alletra.ZPlus.R;

public class InternetConnectionDialogFragment extends DialogFragment
{
	private static final String DEBUG_TAG = "InternetConnectionDialogFragment";
   private Dialog _dialog;

 
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      _dialog = new Dialog(getActivity());

      _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      // Reuses the simple dialog layout that ZPlusSimpleDialogFragment fills. Only the title,
      // message and OK-button ids are used here.
      _dialog.setContentView(R.layout.dialog_zplus_simple);

      TextView title = (TextView)_dialog.findViewById(R.id.simpleDialogTitleTextView);
      title.setText(R.string.dialog_no_internet_connection_title);

      TextView message = (TextView)_dialog.findViewById(R.id.simpleDialogTextView);
      message.setText(R.string.dialog_no_internet_connection_text);


      Button buttonSimpleDialogOK = (Button)_dialog.findViewById(R.id.buttonSimpleDialogOK);
      
      	buttonSimpleDialogOK.setOnClickListener(new View.OnClickListener()
   		{
   			public void onClick(View v)
   			{
   				Log.d("buttonSimpleDialogOK","onClick");
   				// Dismissing, unlike cancelling, triggers no onCancel callback.
   				_dialog.dismiss();
   			}
   		});
      
      return _dialog;
   }
}
