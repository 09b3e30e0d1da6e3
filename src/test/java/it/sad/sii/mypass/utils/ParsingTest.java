/*
 * Checks how Parsing turns server answers into models. A success answer has an empty status and a
 * values object, built here by ok. An error status, or text that is not JSON, gives -1, null or
 * false depending on the method. Trips and travels are added only when the whole answer parses.
 */
package it.sad.sii.mypass.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.sad.sii.mypass.model.CanRecharge;
import it.sad.sii.mypass.model.RechargeResult;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParsingTest {

	/**
	 * Wraps the given JSON as the values of a success answer; for example, ok("{}") gives
	 * {"status": "", "values": {}}.
	 */
	private static String ok(String values) {
		return "{\"status\": \"\", \"values\": " + values + "}";
	}

	@Test
	public void cardsDetailsAndKeysAreReadFromSuccessAnswersOnly() {
		Map<String, SuedtirolPassOAuth> cards = new HashMap<String, SuedtirolPassOAuth>();
		// Both tickets count, the second one even with a null contract-holder, and cards are keyed
		// by cnumber.
		assertEquals(2, Parsing.parseAllCards(ok("{\"tickets\": [{\"cnumber\": \"1\", \"cardid\": \"c1\", \"balance\": 12.5},"
				+ " {\"cnumber\": \"2\", \"contract-holder\": null}]}"), cards));
		assertEquals(12.5, cards.get("1").getBalance(), 0);
		assertEquals("c1", cards.get("1").getCardid());
		assertEquals(-1, Parsing.parseAllCards("{\"status\": \"error\"}", cards));
		assertEquals(-1, Parsing.parseAllCards("<html>", cards));

		SuedtirolPassOAuth card = new SuedtirolPassOAuth();
		assertTrue(Parsing.parseCardData(ok("{\"contract-card-info\": {\"contract-number\": \"77\", \"payment-method-type\": 1,"
				+ " \"contract-type-de\": \"basic DE\", \"contract-type-it\": \"basic IT\", \"fare-level\": {\"fare\": 0.1}}}"), card));
		assertEquals("77", card.getContractNumber());
		// With payment-method-type 1, the expected German type is "prepaid DE", not the "basic DE"
		// that was sent.
		assertEquals("prepaid DE", card.getContractTypeDE());
		assertFalse(Parsing.parseCardData(ok("{}"), new SuedtirolPassOAuth()));

		assertEquals("00112233", Parsing.parseKey(ok("{\"checkkey\": \"00112233\"}")));
		// An error status wins over a checkkey that is present.
		assertNull(Parsing.parseKey("{\"status\": \"error\", \"values\": {\"checkkey\": \"1\"}}"));
		assertEquals("tok", Parsing.parseBraintreeToken(ok("{\"token\": \"tok\"}")));
	}

	@Test
	public void tripsAndTravelsAreAddedOnlyWhenTheWholeAnswerParses() {
		SuedtirolPassOAuth card = new SuedtirolPassOAuth();
		assertTrue(Parsing.parseTrips(ok("{\"trips\": [{\"line_id\": 201, \"transport_id\": \"1-2\", \"bikes\": 1}]}"), card));
		assertEquals(1, card.getNTrips());
		// The transport id "1-2" loses its dash and becomes carrier "12".
		assertEquals("12", card.getTrips().get(0).getCarrier());
		assertFalse(Parsing.parseTrips("{\"status\": \"error\"}", card));
		// The failed answer left the trip that was already parsed in place.
		assertEquals(1, card.getNTrips());
		assertTrue(Parsing.parseTravels(ok("{\"travels\": [{\"cost\": 2.5, \"fare_levels\": [], \"trips\": [{}],"
				+ " \"via\": [\"Bolzano ## Bozen\", \"no separator\"]}]}"), card));
		assertEquals(1, card.getNTravels());
		// Only the via entry with the "##" separator is kept.
		assertEquals(1, card.getTravels().get(0).getVia().size());
		// A travel without its trips list is dropped, the answer still counts.
		assertTrue(Parsing.parseTravels(ok("{\"travels\": [{\"cost\": 1}]}"), card));
		assertEquals(1, card.getNTravels());
	}

	@Test
	public void rechargeAnswersAndTheirErrorForms() {
		CanRecharge can = Parsing.parseCanRecharge(ok("{\"allowed\": true, \"min-amount\": 10, \"max-amount\": 50}"));
		assertTrue(can.isAllowed());
		assertEquals(50, can.getMax(), 0);
		// An error status gives null, not a CanRecharge with allowed set to false.
		assertNull(Parsing.parseCanRecharge("{\"status\": \"error\"}"));

		RechargeResult done = Parsing.parseRechargeResult(ok("{\"transaction-amount\": 20, \"ticket-number\": \"1\","
				+ " \"bt-payment-instrument-type\": \"credit_card\"}"));
		assertEquals("credit_card", done.getPaymentType());
		RechargeResult refused = Parsing.parseRechargeResult("{\"status\": \"error\", \"error-code\": 5,"
				+ " \"error-message-de\": \"nein\", \"error-message-it\": \"no\"}");
		assertEquals("nein", refused.getErrorMsg("de"));
		assertEquals("no", refused.getErrorMsg("it"));
		RechargeResult declined = Parsing.parseRechargeResult("{\"status\": \"error\", \"error-code\": 873, \"bt-error-message\": \"declined\"}");
		// For error code 873, bt-error-message is returned whatever language is asked for.
		assertEquals("declined", declined.getErrorMsg("it"));
		assertNull(Parsing.parseRechargeResult("{\"status\": \"other\"}"));

		assertEquals(3, Parsing.parseUpdateInfo(ok("{\"new_trips\": 3, \"new_travels\": 0}")).getNewTrips());
		// Without new_travels, the whole update info is rejected.
		assertNull(Parsing.parseUpdateInfo(ok("{\"new_trips\": 3}")));
	}
}
