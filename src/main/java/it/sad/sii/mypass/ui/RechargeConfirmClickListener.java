/*
 * Confirms a recharge by handing the spinner's selected position, plus the request id, card
 * number, contract number, Braintree token and minimum recharge stored on the fragment, to the
 * fragment's listener. The dialog is then dismissed.
 */
package it.sad.sii.mypass.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

final class RechargeConfirmClickListener implements View.OnClickListener {

	final RechargeDialogFragment fragment;

	final Spinner spinner;
	final AlertDialog dialog;

	RechargeConfirmClickListener(RechargeDialogFragment fragment,
								 Spinner spinner, AlertDialog dialog) {
		this.fragment = fragment;
		this.spinner = spinner;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// The position is passed, not the item value; with no selection Spinner reports -1.
		this.fragment.listener.onRecharge(this.spinner.getSelectedItemPosition(),
				this.fragment.requestId, this.fragment.cnumber,
				this.fragment.contractNumber, this.fragment.braintreeToken,
				this.fragment.rechargeMin);
		this.dialog.dismiss();
	}
}
