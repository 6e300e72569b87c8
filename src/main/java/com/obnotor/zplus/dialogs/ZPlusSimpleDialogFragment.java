/*
 * Shows a dialog with no title bar, a title and message set by the caller, and one OK button.
 * Callers set the texts, and optionally a click listener, before showing it. onSaveInstanceState
 * keeps the texts so that a recreated fragment shows them again. The click listener is not saved,
 * so after recreation the OK button falls back to plain dismissal.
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

public class ZPlusSimpleDialogFragment extends DialogFragment
{
	private static final String DEBUG_TAG = "ZPlusSimpleDialogFragment";
	
   private String _title;
   private String _message;
   private View.OnClickListener _acceptButtonClickListener;
   
   private Dialog _dialog;

   
   public void setTitle(final String p_title)
   {
      _title = p_title;
   }
   
   public void setMessage(final String p_message)
   {
      _message = p_message;
   }
   
   /**
    * Replaces the default OK behaviour entirely, so a supplied listener has to dismiss the dialog
    * itself if it should close.
    */
   public void setAcceptButtonClickListener(final View.OnClickListener p_clickListener)
   {
      _acceptButtonClickListener = p_clickListener;
   }
   
 
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putString("title", _title);
      outState.putString("message", _message);
   }

   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // a dialog that the system recreates gets its texts back from the saved state
      if (savedInstanceState != null)
      {
         _title = savedInstanceState.getString("title");
         _message = savedInstanceState.getString("message");
      }

      _dialog = new Dialog(getActivity());

      _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      _dialog.setContentView(R.layout.dialog_zplus_simple);

      TextView title = (TextView)_dialog.findViewById(R.id.simpleDialogTitleTextView);
      title.setText(_title);

      TextView message = (TextView)_dialog.findViewById(R.id.simpleDialogTextView);
      // Two line breaks are appended to leave space below the message. A null message is shown as
      // the text null, because string concatenation turns null into that word.
      message.setText(_message+"\n\n");


      Button buttonSimpleDialogOK = (Button)_dialog.findViewById(R.id.buttonSimpleDialogOK);
      
      if ( _acceptButtonClickListener != null)
      {
      	buttonSimpleDialogOK.setOnClickListener(_acceptButtonClickListener);
      }
      else
      {
      	buttonSimpleDialogOK.setOnClickListener(new View.OnClickListener()
   		{
   			public void onClick(View v)
   			{
   				Log.d("buttonSimpleDialogOK","onClick");
   				_dialog.dismiss();
   			}
   		});
      }
      
      return _dialog;
   }
}
