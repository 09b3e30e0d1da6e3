/*
 * Forwards the negative button of a YesNoMaybeDialogFragment to the fragment's listener, read at
 * click time. Nothing happens when no listener is set.
 */
package it.sad.sii.mypass.ui;

import android.content.DialogInterface;

final class NegativeButtonListener implements DialogInterface.OnClickListener {

	final YesNoMaybeDialogFragment fragment;
	
	NegativeButtonListener(YesNoMaybeDialogFragment fragment) {
		this.fragment = fragment;
	}	
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (fragment.listener!=null) {
			fragment.listener.onNegative();
		}
	}

}
