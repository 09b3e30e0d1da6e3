/*
 * Tests reading a card held to the phone: fetching its keys on the first tap, showing a read
 * card's contract, validations and owner, the card choice beside a server card, the card surviving
 * a restart until its user is deleted, a refresh after a read, and messages for a missing user or
 * a wrong chip type. tap loads a card from the DesfireCard stubs, puts it in the field and
 * dispatches its intent to the screen in front. annaWithKeys prepares a signed-in Anna whose keys
 * have already been received.
 */
package it.sad.sii.mypass.jobs;

import static it.sad.sii.mypass.jobs.RefreshTest.ANNA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.Run;
import it.sad.sii.mypass.ui.AboutActivity;
import it.sad.sii.mypass.ui.BaseActivity;
import it.sad.sii.mypass.ui.CardInfoActivity;
import it.sad.sii.mypass.ui.SelectCardActivity;
import it.sad.sii.mypass.ui.StartActivity;
import it.sad.sii.mypass.ui.ValidationActivity;
import it.sad.sii.spasscards.Validation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DesfireCard;
import stubs.HostRunner;
import stubs.WebService;

@RunWith(HostRunner.class)
public class NfcTest {

	/**
	 * A card number other than Anna's, used as a second card.
	 */
	static final String OTHER = "000000999999";

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		WebService.start();
	}

	/** Holds the card to the phone while the screen is in front. */
	static DesfireCard tap(BaseActivity screen, String cnumber) {
		DesfireCard card = DesfireCard.load(cnumber);
		// The card must be in the field before the intent arrives, as the screen reads it while
		// handling the intent.
		DesfireCard.inField(card);
		Run.dispatch(screen, card.intent());
		return card;
	}

	/** Anna, signed in, taps her card before any key is stored and takes the offered keys. */
	static StartActivity annaWithKeys() {
		StartActivity start = Run.login("anna", "anna-pass-1");
		tap(start, ANNA);
		// No key is stored yet, so the first tap cannot read the card and the screen offers to
		// fetch keys.
		android.support.v4.app.DialogFragment offer = Run.dialog(start);
		assertEquals(start.getString(R.string.wrong_card_credentials), AccountTest.message(offer));
		AccountTest.press(offer, AlertDialog.BUTTON_POSITIVE);
		// The offer is replaced by a confirmation that names the card; that confirmation is then
		// closed, so the start screen is free for the next tap.
		Run.waitUntil(() -> Run.dialog(start) != offer);
		assertTrue(AccountTest.message(Run.dialog(start)).contains(ANNA));
		AccountTest.press(Run.dialog(start), AlertDialog.BUTTON_POSITIVE);
		return start;
	}

	@Test
	public void aCardReadWithTheRetrievedKeyShowsItsContractAndValidations() {
		StartActivity start = annaWithKeys();
		// With the keys stored, the second tap reads the card and opens its screen.
		tap(start, ANNA);
		CardInfoActivity card = Run.next(start, CardInfoActivity.class);
		assertEquals(ANNA, RefreshTest.text(card, R.id.cardnumber));
		assertTrue(RefreshTest.text(card, R.id.contracttype).length() > 0);
		assertEquals(card.getString(R.string.valid), RefreshTest.text(card, R.id.validity));
		assertEquals("30/12/2030", RefreshTest.text(card, R.id.expiration));

		ExpandableListView list = (ExpandableListView) card.findViewById(R.id.travellist);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 0 holds the validations read from the card; the number in brackets is their count,
		// 4.
		assertEquals(card.getString(R.string.last_validations) + " (4)", adapter.getGroup(0));
		// i runs 1 to 3, comparing each pair of neighbours, so the four validations must be in
		// strictly falling time, newest first.
		for (int i = 1; i < 4; i++) {
			assertTrue(((Validation) adapter.getChild(0, i - 1)).getTime() > ((Validation) adapter.getChild(0, i)).getTime());
		}
		RefreshTest.tapRow(list, 0, 0);
		ValidationActivity validation = Run.next(card, ValidationActivity.class);
		// The validation screen must stay open; isFinishing being true would mean it closed itself
		// at once.
		assertFalse(validation.isFinishing());

		((android.support.v4.view.ViewPager) card.findViewById(R.id.pager)).setCurrentItem(2);
		// Page 2 of the pager is the third tab. Its views are built after the page change, so the
		// test waits for the name field before reading it.
		Run.waitUntil(() -> card.findViewById(R.id.name) != null);
		assertEquals("Anna Rossi", RefreshTest.text(card, R.id.name));
	}

	@Test
	public void aReadCardBesideAServerCardLeadsToTheChoice() {
		StartActivity start = annaWithKeys();
		// The no_data_2 view starts a server refresh, which opens the card screen for Anna's
		// server card.
		start.findViewById(R.id.no_data_2).performClick();
		CardInfoActivity server = Run.next(start, CardInfoActivity.class);
		tap(server, OTHER);
		// Tapping another card on a server card's screen leads to the choice between the 2 cards.
		SelectCardActivity select = Run.next(server, SelectCardActivity.class);
		assertEquals(2, ((ListView) select.findViewById(R.id.selectcardlist)).getAdapter().getCount());
	}

	@Test
	public void aReadCardIsShownAfterARestartUntilItsUserIsDeleted() throws Exception {
		StartActivity start = annaWithKeys();
		tap(start, ANNA);
		Run.next(start, CardInfoActivity.class);
		// A restart after the read; the read card's 4 validations must still be stored.
		AppState.reset();
		StartActivity launched = Run.open(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		CardInfoActivity card = Run.next(launched, CardInfoActivity.class);
		assertEquals(4, NfcData.getData(card, ANNA).getLastValidations().size());

		org.robolectric.Shadows.shadowOf(card).clickMenuItem(R.id.users);
		it.sad.sii.mypass.ui.UsersActivity users = Run.next(card, it.sad.sii.mypass.ui.UsersActivity.class);
		ListView list = (ListView) users.findViewById(R.id.selectuserlist);
		// Row 0 is Anna, the only user; deleting her must also remove the card's NFC data.
		list.getAdapter().getView(0, null, list).findViewById(R.id.user_delete_icon).performClick();
		AccountTest.press(Run.dialog(users), AlertDialog.BUTTON_POSITIVE);
		assertFalse(NfcData.hasData(users, ANNA));
		// With no user left, the app goes back to the about screen.
		Run.next(users, AboutActivity.class);
	}

	@Test
	public void aRefreshAfterAReadKeepsTheCardWithItsValidationsBesideTheServersTrips() {
		StartActivity start = annaWithKeys();
		tap(start, ANNA);
		CardInfoActivity card = Run.next(start, CardInfoActivity.class);
		org.robolectric.Shadows.shadowOf(card).clickMenuItem(R.id.refresh);
		// The refresh is done once Anna's server data is stored again.
		Run.waitUntil(() -> it.sad.sii.mypass.OAuthData.hasData(card, ANNA));
		// Matching needs the trips' times, which stay unread (their date pattern is hidden); the
		// stand-in's trips name other carriers than the card's validations, so none is moved.
		assertEquals(4, NfcData.getData(card, ANNA).getLastValidations().size());
		ExpandableListAdapter travels = ((ExpandableListView) card.findViewById(R.id.travellist)).getExpandableListAdapter();
		assertEquals(card.getString(R.string.last_validations) + " (4)", travels.getGroup(0));
		assertEquals(card.getString(R.string.travels) + " (50)", travels.getGroup(1));
		// The server's fare type replaces the retry link that the card alone gave.
		assertEquals(android.view.View.VISIBLE, card.findViewById(R.id.fare_type_normal_text).getVisibility());
		// fare_type is the retry link, gone once fare_type_normal_text shows the server's value.
		assertEquals(android.view.View.GONE, card.findViewById(R.id.fare_type).getVisibility());
	}

	@Test
	public void withoutUserOrWithAnotherChipTheAppSaysWhatToDo() throws Exception {
		StartActivity launched = Run.open(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		AboutActivity about = Run.next(launched, AboutActivity.class);
		tap(about, ANNA);
		// A tap with no signed-in user gives the no-credentials message.
		assertEquals(about.getString(R.string.no_oauth_credentials), AccountTest.message(Run.dialog(about)));

		StartActivity start = Run.login("anna", "anna-pass-1");
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] {0x04, 0x00});
		// Tag.createMockTag is a hidden platform method, reached by reflection. It builds a tag
		// with the uid bytes 1 to 4, one technology entry and these NfcA extras; the app must
		// refuse this chip type.
		Tag classic = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
				.invoke(null, new byte[] {1, 2, 3, 4}, new int[] {1}, new Bundle[] {nfcA}, 0L);
		Run.dispatch(start, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, classic));
		assertEquals(start.getString(R.string.wrong_card_type), AccountTest.message(Run.dialog(start)));
	}
}
