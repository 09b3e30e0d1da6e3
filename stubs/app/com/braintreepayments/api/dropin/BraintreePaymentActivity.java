package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the payment service's drop-in screen, which can't be had here. It takes no
 * payment: it answers unpaid, finishing as cancelled. Only a test's own result supplies a
 * payment nonce.
 */
public class BraintreePaymentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The library's drop-in shows a payment form and returns RESULT_OK with a nonce; this one
		// never does.
		setResult(RESULT_CANCELED);
		finish();
	}
}
