/*
 * Shows the same picker as EmailProtocolDialogFragment, but its items come from
 * R.array.protocolHelpArray. Picks go through the same two EmailSetupActivity callbacks. The only
 * difference in behaviour is the index translation in the item listener, which maps this list onto
 * the activity's numbering.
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

public class EmailProtocolHelpDialogFragment extends DialogFragment {
	public static final String		TAG				= EmailProtocolHelpDialogFragment.class.getSimpleName();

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
		
		alertDialogBuilder.setItems(R.array.protocolHelpArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("DC", "EmailProtocolHelpDialogFragment.onClick  which: " + which);
				EmailSetupActivity act = (EmailSetupActivity) getActivity();
				if (act != null)
					act.onProtocolDialogClick(which == 2 ? 4 : which);
				dialog.dismiss();
			}
		});
		
		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						Log.v("DC", "EmailProtocolHelpDialogFragment.onClick  Cancel!");
						
						// Same null guard as the item listener: a detached fragment skips the
						// callback but still dismisses.
						EmailSetupActivity act = (EmailSetupActivity) getActivity();
						if (act != null)
							act.onProtocolDialogCancel();
						
						dialog.dismiss();
					}
				});
		
		Dialog d =  alertDialogBuilder.create();
		d.setCanceledOnTouchOutside(false);
		return d;
	}
}
