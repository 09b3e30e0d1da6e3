/*
 * Tests refreshing card data from the server and what the card screen shows: the three tabs,
 * paging trips with the more row, the detail screens, menu and swipe refresh, a user without
 * cards, a refresh that times out across a screen turn, and the card choice for two cards.
 * annasCard and marcosCard give the signed-in card screens that the other test classes also build
 * on. text and tapRow read a view's text and tap a row of the travels list.
 */
package it.sad.sii.mypass.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.Run;
import it.sad.sii.mypass.model.Travel;
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.mypass.ui.CardInfoActivity;
import it.sad.sii.mypass.ui.SelectCardActivity;
import it.sad.sii.mypass.ui.StartActivity;
import it.sad.sii.mypass.ui.TravelActivity;
import it.sad.sii.mypass.ui.TripActivity;
import it.sad.sii.mypass.ui.UsersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.HostRunner;
import stubs.WebService;

@RunWith(HostRunner.class)
public class RefreshTest {

	/**
	 * Anna's single card number, shared with the other test classes.
	 */
	static final String ANNA = "000000123456";

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		WebService.start();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Signs anna in and refreshes from the start screen's button: her one card's screen. */
	static CardInfoActivity annasCard() {
		StartActivity start = Run.login("anna", "anna-pass-1");
		// With no card data yet, the no_data_2 view starts the refresh; one card opens its screen
		// directly.
		start.findViewById(R.id.no_data_2).performClick();
		return Run.next(start, CardInfoActivity.class);
	}

	/** Clicks the travels tab's row, as a person taps it. */
	static void tapRow(ExpandableListView list, int group, int child) {
		// Flat positions count only visible rows, so the group is expanded before the child's
		// packed position is turned into a flat one.
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
	}

	@Test
	public void refreshShowsTheCardWithItsThreeTabs() {
		CardInfoActivity card = annasCard();
		assertEquals(ANNA, card.getSupportActionBar().getTitle());
		assertTrue(card.getSupportActionBar().getSubtitle().length() > 0);
		assertEquals(ANNA, text(card, R.id.cardnumber));
		assertEquals("100345", text(card, R.id.contractnumber));
		// The balance is formatted with the default locale's two decimals, so the expected text is
		// built the same way.
		assertEquals(String.format("%.2f", 23.40) + " \u20ac", text(card, R.id.balance));

		ExpandableListAdapter travels = ((ExpandableListView) card.findViewById(R.id.travellist)).getExpandableListAdapter();
		assertEquals(card.getString(R.string.travels) + " (50)", travels.getGroup(1));
		// 50 trips fill children 0 to 49 of group 1; child 50 is the row that loads more.
		assertEquals(card.getString(R.string.more_travels), travels.getChild(1, 50));

		((ViewPager) card.findViewById(R.id.pager)).setCurrentItem(2);
		Run.waitUntil(() -> card.findViewById(R.id.name) != null);
		assertEquals("Anna Rossi", text(card, R.id.name));
		assertEquals("RSSNNA88D52A952K", text(card, R.id.codfisc));
	}

	@Test
	public void moreRowLoadsTheNextPageAndDetailScreensOpen() {
		CardInfoActivity card = annasCard();
		ExpandableListView list = (ExpandableListView) card.findViewById(R.id.travellist);
		tapRow(list, 1, 50);
		// The next page brings 5 travels and 10 more trips, so 60 trips plus 5 travels give 65
		// children in group 1.
		Run.waitUntil(() -> OAuthData.getData(card, ANNA).getNTravels() == 5);
		ExpandableListView reloaded = (ExpandableListView) card.findViewById(R.id.travellist);
		Run.waitUntil(() -> reloaded.getExpandableListAdapter().getChildrenCount(1) == 65);
		assertEquals(60, OAuthData.getData(card, ANNA).getNTrips());
		// The travels come after the trips, so child 64, the last, is a Travel.
		assertTrue(reloaded.getExpandableListAdapter().getChild(1, 64) instanceof Travel);

		tapRow(reloaded, 1, 0);
		Trip first = OAuthData.getData(card, ANNA).getTrips().get(0);
		TripActivity trip = Run.next(card, TripActivity.class);
		assertEquals(first.getCarrier().length() > 0, text(trip, R.id.carrier).length() > 0);
		// The trip's start time is not known, so none is shown.
		assertEquals("", text(trip, R.id.from_time));
		// Child 62 falls among the travels at the end of the group, so its tap opens a travel's
		// screen.
		tapRow(reloaded, 1, 62);
		TravelActivity travel = Run.next(card, TravelActivity.class);
		assertTrue(((android.view.ViewGroup) travel.findViewById(R.id.trips)).getChildCount() > 0);
	}

	@Test
	public void menuAndSwipeRefreshReloadTheCard() {
		CardInfoActivity card = annasCard();
		// A refresh replaces the stored data object, so a change of identity shows that it
		// completed.
		Object before = OAuthData.getData(card, ANNA);
		org.robolectric.Shadows.shadowOf(card).clickMenuItem(R.id.refresh);
		Run.waitUntil(() -> OAuthData.getData(card, ANNA) != before);
		Object afterMenu = OAuthData.getData(card, ANNA);
		// The swipe gesture is not simulated; its listener is read from SwipeRefreshLayout's
		// private mListener field and called directly.
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) card.findViewById(R.id.swipe_layout);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// The wait also covers the spinner stopping.
		Run.waitUntil(() -> OAuthData.getData(card, ANNA) != afterMenu && !swipe.isRefreshing());
	}

	@Test
	public void aUserWithoutCardsBesideAnotherDoesNotStopTheRefresh() {
		CardInfoActivity card = annasCard();
		org.robolectric.Shadows.shadowOf(card).clickMenuItem(R.id.users);
		UsersActivity users = Run.next(card, UsersActivity.class);
		org.robolectric.Shadows.shadowOf(users).clickMenuItem(R.id.add_user);
		// Luca has no cards; Anna's refresh must still complete beside him.
		assertEquals(android.app.Activity.RESULT_OK, Run.signIn(users, "luca", "luca-pass-3"));
		AccountTest.press(Run.dialog(users), android.app.AlertDialog.BUTTON_NEGATIVE);
		Object before = OAuthData.getData(card, ANNA);
		org.robolectric.Shadows.shadowOf(card).clickMenuItem(R.id.refresh);
		Run.waitUntil(() -> OAuthData.getData(card, ANNA) != before);
	}

	@Test
	public void aRefreshThatTimesOutAfterTheScreenTurnedClosesItsProgress() {
		StartActivity start = Run.login("anna", "anna-pass-1");
		WebService.silent(true);
		start.findViewById(R.id.no_data_2).performClick();
		// The screen turns while the silent server keeps the refresh waiting.
		StartActivity turned = Run.recreate(start);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		// The new screen gets the timeout: its progress closes and it says the refresh failed.
		Run.waitUntil(() -> !turned.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG").isAdded());
		assertEquals(turned.getString(R.string.fetch_data_server_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		WebService.silent(false);
	}

	/** Signs marco in, refreshes, and picks his card with that number from the card choice. */
	static CardInfoActivity marcosCard(String cnumber) {
		StartActivity start = Run.login("marco", "marco-pass-2");
		start.findViewById(R.id.no_data_2).performClick();
		SelectCardActivity select = Run.next(start, SelectCardActivity.class);
		ListView cards = (ListView) select.findViewById(R.id.selectcardlist);
		assertEquals(2, cards.getAdapter().getCount());
		// The card list's order is not fixed, so the row whose text contains the number is picked:
		// row 0 if it matches, otherwise row 1.
		cards.performItemClick(null, cards.getAdapter().getItem(0).toString().contains(cnumber) ? 0 : 1, 0);
		CardInfoActivity card = Run.next(select, CardInfoActivity.class);
		assertEquals(cnumber, card.getSupportActionBar().getTitle());
		return card;
	}

	@Test
	public void twoCardsLeadToTheCardChoice() {
		// The balance of Marco's card 000000234567 is 5.10.
		assertEquals(String.format("%.2f", 5.10) + " \u20ac", text(marcosCard("000000234567"), R.id.balance));
	}
}
