/*
 * Bridges a dialog button click to onPositive of the YesNoMaybeDialogFragment's listener, which is
 * read at each click, so a listener set after construction is still called.
 */
package it.sad.sii.mypass.ui;

import android.content.DialogInterface;

final class PositiveButtonListener implements DialogInterface.OnClickListener {

	final YesNoMaybeDialogFragment fragment;

	PositiveButtonListener(YesNoMaybeDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// onPositive runs for any button, as which is not read; without a listener nothing
		// happens.
		if (this.fragment.listener != null) {
			this.fragment.listener.onPositive();
		}
	}
}
