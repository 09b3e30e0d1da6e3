/*
 * Drives a recharge from payment to card through Nfc.writeIsoDepCard, using a simulated DESFire
 * card and the stub servers. A paid recharge is stored in DBAccess, the write consumes it, and a
 * later read of the same card shows the new charge. With nothing stored, or with a write key the
 * card-auth server does not share, the write reports failure and card file 2 keeps its bytes.
 * Before each test, setUp resets app state, starts both stubs and makes the phone report NFC as
 * present and switched on.
 */
package it.sad.sii.mypass.jobs;

import static it.sad.sii.mypass.jobs.RefreshTest.ANNA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.Run;
import it.sad.sii.mypass.ui.CardInfoActivity;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.mypass.utils.Nfc;
import it.sad.sii.spasscards.ContractData;

import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.CardAuthServer;
import stubs.DesfireCard;
import stubs.HostRunner;
import stubs.WebService;

@RunWith(HostRunner.class)
public class WriteCardTest {

	/** What the write reports to its caller. */
	static final class Outcome implements Nfc.Callback {
		/**
		 * Null until a callback fires. It is volatile so that a value set by a callback on another
		 * thread is seen by the test's polling loop.
		 */
		volatile String result;

		public void onSuccess() {
			result = "success";
		}

		public void onFailure() {
			result = "failure";
		}
	}

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		WebService.start();
		CardAuthServer.start();
		// A phone with NFC switched on.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// Both the package feature and the adapter's enabled state are set, so a check of either
		// one sees NFC as available.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	/**
	 * Puts the card in the field and starts the write for the ANNA card number with the fixed
	 * argument "100000". It blocks until onSuccess or onFailure has set the result.
	 */
	static Outcome write(Context context, DesfireCard card) {
		DesfireCard.inField(card);
		Outcome outcome = new Outcome();
		Nfc.writeIsoDepCard(context, card.tag(), "100000", ANNA, outcome);
		Run.waitUntil(() -> outcome.result != null);
		return outcome;
	}

	@Test
	public void aPaidRechargeIsWrittenOntoTheCardAndAReadShowsIt() {
		CardInfoActivity card = RefreshTest.annasCard();
		RechargeTest.recharge(card);
		RechargeTest.choose(card, 1);
		RechargeTest.pay(card, RechargeTest.nonce("nonce-from-a-test"));
		assertTrue(RechargeTest.message(card).endsWith(card.getString(R.string.update_card)));
		AccountTest.press(Run.dialog(card), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(DBAccess.getInstance(card).getLastRecharge(ANNA));

		DesfireCard pass = DesfireCard.load(ANNA);
		assertEquals("success", write(card, pass).result);
		// A successful write removes the stored recharge, so a second write finds nothing to
		// write, as the next test shows.
		assertNull(DBAccess.getInstance(card).getLastRecharge(ANNA));

		// Re-reads the card. Card keys appear in DBAccess after the dialog is confirmed, and the
		// tag is dispatched only once they are there.
		card.onNfcResult(null);
		AccountTest.press(Run.dialog(card), AlertDialog.BUTTON_POSITIVE);
		Run.waitUntil(() -> !DBAccess.getInstance(card).getCardKeys().isEmpty());
		Run.dispatch(card, pass.intent());
		Run.waitUntil(() -> NfcData.hasData(card, ANNA));
		String today = ContractData.dateToString(new Date());
		// The read-back contract's last charge is today's date, the day the recharge above was
		// paid.
		assertEquals(today, ContractData.dateToString(NfcData.getData(card, ANNA).getVariableContractData().lastcharge));
		assertEquals(8, NfcData.getData(card, ANNA).getVariableContractData().lastsequence);
	}

	@Test
	public void withoutAStoredRechargeNothingIsWritten() {
		CardInfoActivity card = RefreshTest.annasCard();
		DesfireCard pass = DesfireCard.load(ANNA);
		byte[] before = pass.file(2);
		DesfireCard.inField(pass);
		Outcome outcome = new Outcome();
		Nfc.writeIsoDepCard(card, pass.tag(), "100000", ANNA, outcome);
		Run.waitUntil(() -> true);
		assertEquals("failure", outcome.result);
		assertArrayEquals(before, pass.file(2));
	}

	@Test
	public void aCardWhoseWriteKeyTheServerDoesNotShareKeepsItsContract() {
		CardInfoActivity card = RefreshTest.annasCard();
		DBAccess.getInstance(card).updateLastRecharge(ANNA, new DateTime());
		// The card's key 1 is changed to one the server does not have. The write therefore fails,
		// file 2 is unchanged, and the stored recharge stays for a later write.
		DesfireCard pass = DesfireCard.load(ANNA).changeKey(1, "00112233445566778899AABBCCDDEEFF");
		byte[] before = pass.file(2);
		assertEquals("failure", write(card, pass).result);
		assertArrayEquals(before, pass.file(2));
		assertNotNull(DBAccess.getInstance(card).getLastRecharge(ANNA));
	}
}
