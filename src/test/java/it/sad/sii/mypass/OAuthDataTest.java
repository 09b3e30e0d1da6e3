/*
 * Tests the staged storage of OAuthData. Card data is stored in temporary storage under a UUID,
 * commit makes it the live data and saves it to a file, and rollback discards it. Each test starts
 * from AppState.reset, so live data can only come back from what commit wrote. The helpers build
 * server answers in the JSON shape the parsers read.
 */
package it.sad.sii.mypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import it.sad.sii.mypass.model.SuedtirolPassOAuth;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class OAuthDataTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		context = RuntimeEnvironment.getApplication();
	}

	private static String page(String list, int count) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Trips are empty objects, and other lists get objects with empty fare_levels and
			// trips, so page("trips", 2) lists {},{} under "trips".
			items.append(i == 0 ? "" : ",").append(list.equals("trips") ? "{}" : "{\"fare_levels\": [], \"trips\": []}");
		}
		return "{\"status\": \"\", \"values\": {\"" + list + "\": [" + items + "]}}";
	}

	/**
	 * Stages one card under a fresh UUID: storeAllCards puts in an empty card, then parsing
	 * contract-card-info fills it. Every later step needs that UUID.
	 */
	private UUID stage(String cnumber) {
		UUID id = UUID.randomUUID();
		OAuthData.storeAllCards(context, id, Collections.singletonMap(cnumber, new SuedtirolPassOAuth()));
		assertTrue(OAuthData.parseAndStoreCardData(context, id, cnumber,
				"{\"status\": \"\", \"values\": {\"contract-card-info\": {\"cnumber\": \"" + cnumber + "\", \"fare-level\": {}}}}"));
		return id;
	}

	@Test
	public void stagedDataBecomesLiveOnlyOnCommit() throws Exception {
		UUID dropped = stage("111");
		OAuthData.rollback(context, dropped);
		// After rollback, the card is neither live nor staged.
		assertFalse(OAuthData.hasData(context));
		assertFalse(OAuthData.hasTempData(context, dropped));

		UUID kept = stage("222");
		// The balance is changed on the staged object, and the reload below shows that this change
		// reached the file.
		OAuthData.getTempData(context, kept, "222").setBalance(7.5);
		assertFalse(OAuthData.hasData(context));
		OAuthData.commit(context, kept);
		assertTrue(OAuthData.hasData(context, "222"));

		// The committed cards survive a restart through their file.
		AppState.reset();
		assertEquals(7.5, OAuthData.getData(context, "222").getBalance(), 0);
	}

	@Test
	public void aPageParsedIntoStagedCardsLeavesTheLiveCardsUntilCommit() {
		OAuthData.commit(context, stage("444"));
		UUID more = UUID.randomUUID();
		OAuthData.loadDataIntoTempStorage(context, more);
		assertTrue(OAuthData.parseAndStoreTrips(context, more, page("trips", 50), "444"));
		// The 50 trips go into the new stage after the live cards are loaded into it, and the live
		// card still has none, both before and after rollback.
		assertEquals(0, OAuthData.getData(context, "444").getNTrips());
		OAuthData.rollback(context, more);
		assertEquals(0, OAuthData.getData(context, "444").getNTrips());
	}

	@Test
	public void aNameWhoseUmlautStraddlesTheFirstKilobyteOfTheFileIsReadBackWhole() throws Exception {
		OAuthData.commit(context, stage("555"));
		String head = "{\"555\":";
		String card = "{\"cnumber\":\"555\",\"surname\":\"M";
		StringBuilder json = new StringBuilder(head);
		// JSON white space puts the umlaut's first byte last in the file's first 1024 bytes.
		while (json.length() + card.length() < 1023) {
			json.append(' ');
		}
		// Head and card text fill exactly 1023 ASCII bytes, indexes 0 to 1022, so the two UTF-8
		// bytes of ü sit at indexes 1023 and 1024. The file is named card, which the reset below
		// makes getData read.
		json.append(card).append("\u00fcller\"}}");
		try (java.io.OutputStream file = context.openFileOutput("card", Context.MODE_PRIVATE)) {
			file.write(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		AppState.reset();
		assertEquals("M\u00fcller", OAuthData.getData(context, "555").getSurname());
	}

	@Test
	public void pagesShorterThanFiftyMarkTheListsAsLoaded() {
		UUID id = stage("333");
		// A UUID with nothing staged makes parsing fail with false.
		assertFalse(OAuthData.parseAndStoreTrips(context, UUID.randomUUID(), page("trips", 1), "333"));
		// A full page of 50 trips leaves allTripsLoaded false, and the page of 23 below sets it.
		assertTrue(OAuthData.parseAndStoreTrips(context, id, page("trips", 50), "333"));
		SuedtirolPassOAuth card = OAuthData.getTempData(context, id, "333");
		assertFalse(card.allTripsLoaded());
		assertTrue(OAuthData.parseAndStoreTrips(context, id, page("trips", 23), "333"));
		assertTrue(card.allTripsLoaded());
		// 73 trips leave 23 on the last page: 27 travels fill it, so more may follow.
		assertTrue(OAuthData.parseAndStoreTravels(context, id, page("travels", 27), "333"));
		assertFalse(card.allTravelsLoaded());
		// 49 travels is under 50, so the travels are marked as loaded.
		assertTrue(OAuthData.parseAndStoreTravels(context, id, page("travels", 49), "333"));
		assertTrue(card.allTravelsLoaded());
		// Staged data is found only under its own UUID.
		assertNull(OAuthData.getTempData(context, UUID.randomUUID(), "333"));
	}
}
