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
	final void onRecharge(int integer, UUID rechargeRequestId, String cnumber, String contractNumber, String clientToken, double fraction) {
		BaseActivity activity = getActivity();			
		// The amount is integer times ten plus fraction, for example 2 and 0.5 give 20.5.
		activity.rechargeAmount = (integer * 10) + fraction;					
		activity.rechargeCnumber = cnumber;
		activity.rechargeContractNumber = contractNumber;
		activity.rechargeRequestId = rechargeRequestId;
		Intent intent = new Intent(activity, BraintreePaymentActivity.class);
		intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", clientToken);
		// The result comes back through onActivityResult with request code 1000.
		activity.startActivityForResult(intent, 1000);
	}

	@Override
	final void onRechargeCancelled(UUID rechargeRequestId) {
		BaseActivity activity = getActivity();			
		// On cancel, the request is completed with an empty string.
		activity.completeRequest(rechargeRequestId, "");
	}

}
