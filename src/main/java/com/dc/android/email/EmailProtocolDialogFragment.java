/*
 * Builds a list-style protocol picker for the email setup screen. Tapping an item passes its
 * zero-based index in R.array.protocolArray to the hosting EmailSetupActivity. Cancel calls that
 * activity's cancel hook instead. Both paths then dismiss the dialog.
 */
package com.dc.android.email;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.dc.android.R;

public class EmailProtocolDialogFragment extends DialogFragment {
	public static final String		TAG				= EmailProtocolDialogFragment.class.getSimpleName();

	public void MyDialogFragment()
	{
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context mContext = getActivity();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		// set title
		alertDialogBuilder.setTitle("Protocol?");

		alertDialogBuilder.setCancelable(false);
		
		alertDialogBuilder.setItems(R.array.protocolArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("DC", "EmailProtocolDialogFragment.onClick  which: " + which);
				// The host must be an EmailSetupActivity, or this cast throws ClassCastException.
				// getActivity() is null once the fragment is detached, so the callback is skipped
				// but the dialog is still dismissed.
				EmailSetupActivity act = (EmailSetupActivity) getActivity();
				if (act != null)
					act.onProtocolDialogClick(which);
				dialog.dismiss();
			}
		});
		
		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						Log.v("DC", "EmailProtocolDialogFragment.onClick  Cancel!");
						
						EmailSetupActivity act = (EmailSetupActivity) getActivity();
						if (act != null)
							act.onProtocolDialogCancel();
						
						dialog.dismiss();
					}
				});
		
		// Outside touches are turned off on the built dialog, so the list or Cancel is the
		// expected way to close it.
		Dialog d =  alertDialogBuilder.create();
		d.setCanceledOnTouchOutside(false);
		return d;
	}
}
