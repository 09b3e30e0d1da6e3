/*
 * Turns a confirmed recharge dialog into a payment. The chosen amount, cnumber, contract number
 * and request id are stored on the attached BaseActivity. The Braintree drop-in payment activity
 * is then started with the client token. Cancelling instead completes the same request at once,
 * passing an empty string.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;

import java.util.UUID;

final class RechargeDialogListener extends RechargeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	RechargeDialogListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	final void onRecharge(int amountIndex, UUID rechargeRequestId, String cnumber, String contractNumber, String clientToken, double rechargeMin) {
		BaseActivity activity = getActivity();			
		// The amount is the index times the step plus the minimum, for example 2 and 0.5 give 20.5.
		activity.rechargeAmount = (amountIndex * BaseActivity.RECHARGE_AMOUNT_STEPS) + rechargeMin;					
		activity.rechargeCnumber = cnumber;
		activity.rechargeContractNumber = contractNumber;
		activity.rechargeRequestId = rechargeRequestId;
		Intent intent = new Intent(activity, BraintreePaymentActivity.class);
		// The token goes under the extra key that the drop-in library reads for its client token.
		intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", clientToken);
		// The result comes back through onActivityResult with BRAINTREE_REQUEST_CODE.
		activity.startActivityForResult(intent, BaseActivity.BRAINTREE_REQUEST_CODE);
	}

	@Override
	final void onRechargeCancelled(UUID rechargeRequestId) {
		BaseActivity activity = getActivity();			
		activity.completeRequest(rechargeRequestId, "");
	}

}
