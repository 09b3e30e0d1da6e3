/*
 * Cancel-button handler of a recharge dialog: it reports the fragment's requestId to the
 * fragment's listener, which must not be null here, and then closes the AlertDialog.
 */
package it.sad.sii.mypass.ui;

import android.app.AlertDialog;
import android.view.View;

final class RechargeCancelClickListener implements View.OnClickListener {

	final RechargeDialogFragment fragment;

	final AlertDialog dialog;

	RechargeCancelClickListener(RechargeDialogFragment fragment,
								AlertDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// Tells the listener that this request was dismissed, then closes the dialog.
		this.fragment.listener.onRechargeCancelled(this.fragment.requestId);
		this.dialog.dismiss();
	}
}
