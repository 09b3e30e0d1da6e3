/*
 * Passes the neutral button click on to whatever listener the fragment holds when clicked, and
 * ignores the click if there is none.
 */
package it.sad.sii.mypass.ui;

import android.content.DialogInterface;

final class NeutralButtonListener implements DialogInterface.OnClickListener {

	final YesNoMaybeDialogFragment fragment;
	
	NeutralButtonListener(YesNoMaybeDialogFragment fragment) {
		this.fragment = fragment;
	}	
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (fragment.listener!=null) {
			fragment.listener.onNeutral();
		}
	}

}
