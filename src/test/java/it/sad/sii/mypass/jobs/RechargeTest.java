/*
 * Tests recharging a card: a paid recharge, the amount dialog surviving the background, a payment
 * that comes back unpaid, cancelling the amount, a server refusing the amount, and a contract that
 * may not be recharged. The flow is recharge to open the amount dialog, choose to pick and confirm
 * an amount, and pay to let the payment screen answer. Balances are checked on the web service,
 * which starts at 23.40 for Anna.
 */
package it.sad.sii.mypass.jobs;

import static it.sad.sii.mypass.jobs.RefreshTest.ANNA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Spinner;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;

import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.Run;
import it.sad.sii.mypass.ui.CardFragment;
import it.sad.sii.mypass.ui.CardInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.HostRunner;
import stubs.WebService;

@RunWith(HostRunner.class)
public class RechargeTest {

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		WebService.start();
	}

	/** The card screen's recharge handler, as its recharge row would call it. */
	static void recharge(CardInfoActivity card) {
		// Every CardFragment on the card screen gets the click, as if its recharge row were
		// tapped; the tests use a card screen with one card.
		for (Fragment fragment : card.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof CardFragment) {
				((CardFragment) fragment).new CardClickListener().onClick(fragment.getView().findViewById(R.id.recharge));
			}
		}
	}

	/** Picks the amount at the position in the recharge dialog and confirms it. */
	static void choose(CardInfoActivity card, int position) {
		// Waits for the amount dialog; the spinner's position selects the amount before ok
		// confirms it.
		DialogFragment dialog = Run.dialog(card);
		((Spinner) dialog.getDialog().findViewById(R.id.input)).setSelection(position);
		dialog.getDialog().findViewById(R.id.ok).performClick();
	}

	/** The payment screen opens; the given result, or else its own answer, comes back. */
	static void pay(CardInfoActivity card, Intent paid) {
		// The recharge must have started the payment screen for a result; pay waits for that start
		// and then leaves the card screen, as the system would.
		ShadowActivity.IntentForResult request = Run.startedForResult(card, BraintreePaymentActivity.class);
		Run.leave(card);
		Activity payment = Robolectric.buildActivity(BraintreePaymentActivity.class, request.intent).setup().get();
		ShadowActivity shadow = org.robolectric.Shadows.shadowOf(payment);
		// A given intent is returned as RESULT_OK. Otherwise the payment screen's own result code
		// and intent after setup are passed back; that case expects an aborted recharge.
		if (paid != null) {
			Run.back(card, request.intent, Activity.RESULT_OK, paid);
		} else {
			Run.back(card, request.intent, shadow.getResultCode(), shadow.getResultIntent());
		}
	}

	static Intent nonce(String nonce) {
		// The payment screen hands its nonce back in this extra; the recharge reads it from the
		// result.
		return new Intent().putExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE", nonce);
	}

	static String message(CardInfoActivity card) {
		return AccountTest.message(Run.dialog(card));
	}

	@Test
	public void paidRechargeRaisesTheBalance() {
		CardInfoActivity card = RefreshTest.annasCard();
		recharge(card);
		Spinner amounts = (Spinner) Run.dialog(card).getDialog().findViewById(R.id.input);
		// Position 1 of the 5 amounts is 20, as the success message shows, so the balance goes
		// 23.40 + 20 = 43.40.
		assertEquals(5, amounts.getAdapter().getCount());
		choose(card, 1);
		pay(card, nonce("nonce-from-a-test"));
		assertEquals(card.getString(R.string.recharge_success, 20.0, card.getString(R.string.payment_credit_card), ANNA), message(card));
		assertEquals(43.40, WebService.balance(ANNA), 0.001);
	}

	@Test
	public void theAmountDialogOutlivesTheScreenGoingToTheBackground() {
		CardInfoActivity card = RefreshTest.annasCard();
		recharge(card);
		Run.dialog(card);
		// The card screen is stopped and its state saved to a parcel; the dialog must come back
		// and still lead to the payment screen.
		Run.background(card);
		Run.comeBack(card);
		choose(card, 1);
		Run.startedForResult(card, BraintreePaymentActivity.class);
	}

	@Test
	public void thePaymentScreenAnswersUnpaidAndTheRechargeIsAborted() {
		CardInfoActivity card = RefreshTest.annasCard();
		recharge(card);
		choose(card, 0);
		pay(card, null);
		// An unpaid answer aborts the recharge and leaves the balance at 23.40.
		assertEquals(card.getString(R.string.recharge_aborted), message(card));
		assertEquals(23.40, WebService.balance(ANNA), 0.001);
	}

	@Test
	public void cancellingTheAmountEndsTheRechargeSilently() {
		CardInfoActivity card = RefreshTest.annasCard();
		recharge(card);
		DialogFragment dialog = Run.dialog(card);
		dialog.getDialog().findViewById(R.id.cancel).performClick();
		// One looper round lets the dialog's removal run before the tag is checked.
		Run.waitUntil(() -> true);
		assertNull(card.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(23.40, WebService.balance(ANNA), 0.001);
	}

	@Test
	public void anAmountTheServerRefusesShowsItsMessage() {
		CardInfoActivity card = RefreshTest.annasCard();
		recharge(card);
		Run.dialog(card);
		// The bounds change after the dialog is open, so the amounts on offer stay as they were;
		// the server then refuses the amount at position 0.
		WebService.rechargeBounds(ANNA, 30, 50);
		choose(card, 0);
		pay(card, nonce("nonce-from-a-test"));
		// Formatting the message with an empty detail and trimming it gives the fixed start that
		// precedes the server's message.
		assertTrue(message(card).startsWith(card.getString(R.string.response_error_recharge_failed, "").trim()));
		assertEquals(23.40, WebService.balance(ANNA), 0.001);
	}

	@Test
	public void aContractThatMayNotBeRechargedSaysSo() {
		// Marco's second card, whose contract the recharge refuses before any dialog opens.
		CardInfoActivity card = RefreshTest.marcosCard("000000345678");
		recharge(card);
		assertTrue(message(card).startsWith(card.getString(R.string.cannot_recharge, "").trim()));
	}
}
