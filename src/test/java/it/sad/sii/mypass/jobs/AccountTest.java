/*
 * Tests the jobs around a signed-in account: the user list with adding and deleting, the new-trips
 * check on resume, fetching card keys after a failed read, and data surviving a restart. Each test
 * begins from a reset app state and a started web service and builds its signed-in card screen
 * through RefreshTest.annasCard or marcosCard. press and message are shared with NfcTest and
 * RechargeTest for reading and answering the app's alert dialogs.
 */
package it.sad.sii.mypass.jobs;

import static it.sad.sii.mypass.jobs.RefreshTest.ANNA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.Run;
import it.sad.sii.mypass.ui.CardInfoActivity;
import it.sad.sii.mypass.ui.StartActivity;
import it.sad.sii.mypass.ui.UsersActivity;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.mypass.utils.SPAccess;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.HostRunner;
import stubs.WebService;

/** Users, the update check, keys and a restart: the jobs around a signed-in account. */
@RunWith(HostRunner.class)
public class AccountTest {

	/**
	 * Every test starts with no stored users or cards and a fresh web service.
	 */
	@Before
	public void setUp() throws Exception {
		AppState.reset();
		WebService.start();
	}

	/**
	 * newTripsOnTheServerAreAnnouncedOnResume moves the Joda clock; this puts it back on system
	 * time so later tests see the real clock.
	 */
	@After
	public void tearDown() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	static void press(android.support.v4.app.DialogFragment dialog, int button) {
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		// A condition that is always true makes waitUntil run exactly one round, which drains the
		// main looper so the click's follow-up work has run.
		Run.waitUntil(() -> true);
	}

	static String message(android.support.v4.app.DialogFragment dialog) {
		// Reads the alert's text view with the platform's android.R.id.message id.
		return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void usersAreListedAddedByLoginAndDeletedWithTheirCards() {
		CardInfoActivity card = RefreshTest.annasCard();
		shadowOf(card).clickMenuItem(R.id.users);
		UsersActivity users = Run.next(card, UsersActivity.class);
		ListView list = (ListView) users.findViewById(R.id.selectuserlist);
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(users).clickMenuItem(R.id.add_user);
		// Adding a user goes through the same login page, started this time from the users screen.
		assertEquals(android.app.Activity.RESULT_OK, Run.signIn(users, "marco", "marco-pass-2"));
		android.support.v4.app.DialogFragment success = Run.dialog(users);
		assertEquals(users.getString(R.string.authentication_successful), message(success));
		// The negative button closes the success dialog; the list is then looked up again, since
		// it should show two rows.
		press(success, AlertDialog.BUTTON_NEGATIVE);
		ListView twoUsers = (ListView) users.findViewById(R.id.selectuserlist);
		assertEquals(2, twoUsers.getAdapter().getCount());

		// Row 0 is Anna, who signed in first; her row's delete icon opens the confirmation.
		android.view.View anna = twoUsers.getAdapter().getView(0, null, twoUsers);
		assertEquals("Anna Rossi", ((TextView) anna.findViewById(R.id.name)).getText().toString());
		anna.findViewById(R.id.user_delete_icon).performClick();
		android.support.v4.app.DialogFragment confirm = Run.dialog(users);
		assertTrue(message(confirm).contains("Anna Rossi"));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		// Confirming the deletion removes Anna from the database, so 2 users become 1, and it also
		// removes her stored OAuth data.
		assertEquals(1, DBAccess.getInstance(users).getUsers().size());
		assertFalse(OAuthData.hasData(users, ANNA));
		assertEquals(1, ((ListView) users.findViewById(R.id.selectuserlist)).getAdapter().getCount());
	}

	@Test
	public void newTripsOnTheServerAreAnnouncedOnResume() {
		CardInfoActivity card = RefreshTest.annasCard();
		assertFalse(SPAccess.getInstance(card).areUpdatedServerDataAvailable());
		WebService.addTrip(ANNA);
		// Ten minutes later the screen comes back to the front.
		DateTimeUtils.setCurrentMillisOffset(11 * 60 * 1000);
		// The clock was moved 11 × 60 × 1000 = 660000 ms ahead. Leaving and coming back triggers
		// the check on resume, which should find the trip the web service just added.
		Run.leave(card);
		Run.comeBack(card);
		Run.waitUntil(() -> SPAccess.getInstance(card).areUpdatedServerDataAvailable());
		assertEquals(card.getString(R.string.new_data_available), ShadowToast.getTextOfLatestToast());
		// The menu the action bar builds anew shows the new-data refresh icon.
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(card);
		card.onCreateOptionsMenu(menu);
		assertEquals(R.drawable.ic_action_refresh_new_content, shadowOf(menu.findItem(R.id.refresh).getIcon()).getCreatedFromResId());
	}

	@Test
	public void keysAreFetchedAfterACardCouldNotBeRead() {
		CardInfoActivity card = RefreshTest.annasCard();
		// A read result of null stands for a card that could not be read, which makes the screen
		// offer to fetch the keys.
		card.onNfcResult(null);
		android.support.v4.app.DialogFragment offer = Run.dialog(card);
		assertEquals(card.getString(R.string.wrong_card_credentials), message(offer));
		press(offer, AlertDialog.BUTTON_POSITIVE);
		// Pressing yes fetches the keys in the background; the test waits until one is stored.
		Run.waitUntil(() -> !DBAccess.getInstance(card).getCardKeys().isEmpty());
		// getCardKeys returns pairs; the second element of the first pair is the key string.
		assertEquals("3C9A1F5E7B2D4068A1C3E5F7092B4D6F", DBAccess.getInstance(card).getCardKeys().get(0).second);
		// The offer is replaced by a new dialog once the keys are in; comparing by identity tells
		// the two apart.
		Run.waitUntil(() -> Run.dialog(card) != offer);
		assertEquals(card.getString(R.string.nfc_credentials_received, ANNA), message(Run.dialog(card)));
	}

	@Test
	public void onlyCardsWhoseKeyArrivedAreNamed() {
		// Marco has two cards; this one's number is the one the key dialog should name.
		CardInfoActivity card = RefreshTest.marcosCard("000000234567");
		card.onNfcResult(null);
		android.support.v4.app.DialogFragment offer = Run.dialog(card);
		press(offer, AlertDialog.BUTTON_POSITIVE);
		Run.waitUntil(() -> Run.dialog(card) != offer);
		assertEquals(card.getString(R.string.nfc_credentials_received, "000000234567"), message(Run.dialog(card)));
	}

	@Test
	public void cardsAndUsersSurviveARestart() throws Exception {
		RefreshTest.annasCard();
		// Resetting the app state stands for the app being killed; what was stored must come back
		// when the start screen opens again.
		AppState.reset();
		StartActivity start = Run.open(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		CardInfoActivity card = Run.next(start, CardInfoActivity.class);
		assertEquals(ANNA, RefreshTest.text(card, R.id.cardnumber));
		// 50 trips, as fetched by the refresh in annasCard, are read back after the restart.
		assertEquals(50, OAuthData.getData(card, ANNA).getNTrips());
	}
}
