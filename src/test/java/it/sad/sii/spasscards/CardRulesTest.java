/*
 * Checks the card access layers against a simulated DESFire card. It covers IsoDepTransport with
 * wrapped and native frames, and MifareDesfire commands answering according to the card's status.
 * It also checks that CardReader gives a pass only for the right read key, and that Matching moves
 * validations into server trips by carrier and time, then back.
 */
package it.sad.sii.spasscards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.nfc.tech.IsoDep;

import it.sad.sii.android.IsoDepTransport;
import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.Run;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.mypass.utils.Matching;
import it.sad.sii.util.ByteUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.DesfireCard;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class CardRulesTest {

	static final String ANNA = "000000123456";
	/**
	 * SELECT is the byte 0x5A followed by these three application bytes.
	 */
	static final byte[] APPLICATION = {0x10, 0x00, 0x00};
	/**
	 * This key authenticates as key number 3 on the simulated card.
	 */
	static final byte[] READ_KEY = ByteUtils.hexToBytes("3C9A1F5E7B2D4068A1C3E5F7092B4D6F");
	static final byte[] SELECT = {0x5A, 0x10, 0x00, 0x00};

	@Before
	public void setUp() throws Exception {
		AppState.reset();
	}

	/**
	 * Puts the card in the field and connects, so every call gets a fresh connection.
	 */
	private static IsoDepTransport transport(DesfireCard card) {
		DesfireCard.inField(card);
		IsoDepTransport transport = new IsoDepTransport(IsoDep.get(card.tag()));
		assertTrue(transport.connect());
		return transport;
	}

	@Test
	public void transportWrapsCommandsAndFallsBackToNativeFrames() {
		assertArrayEquals(new byte[] {0x00}, transport(DesfireCard.load(ANNA)).transceive(SELECT));
		IsoDepTransport refused = transport(DesfireCard.load(ANNA).refuseWrapping());
		// A card that refuses wrapped commands answers the first one with null. The transport then
		// sends native frames, and the repeated command succeeds.
		assertNull(refused.transceive(SELECT));
		assertArrayEquals(new byte[] {0x00}, refused.transceive(SELECT));
	}

	@Test
	public void desfireCommandsFollowTheCardsStatus() throws IOException {
		DesfireCard card = DesfireCard.load(ANNA);
		MifareDesfire desfire = transport(card).openDesfire(card.tag());
		assertFalse(desfire.selectApplication(new byte[] {0x01, 0x02, 0x03}));
		assertTrue(desfire.selectApplication(APPLICATION));
		try {
			desfire.readFile((byte) 1, 0, 0);
			fail("read without authentication");
		} catch (IOException expected) {
		}
		// A wrong key returns false instead of throwing. The application is selected again before
		// the right key is tried.
		assertFalse(desfire.authenticate((byte) 3, new byte[16]));
		assertTrue(desfire.selectApplication(APPLICATION));
		assertTrue(desfire.authenticate((byte) 3, READ_KEY));
		assertEquals(ANNA, FixedContractData.create(new String(desfire.readFile((byte) 1, 0, 0), "ISO-8859-1")).cnumber);
		// File 3 holds 42-byte records, and this card has four of them.
		assertEquals(4, desfire.readRecords((byte) 3, 0, 0).length / 42);
		try {
			// Key 3 allows reading only, so the write to file 2 is refused.
			desfire.writeFile(new byte[42], 2, 0, 42);
			fail("write with the read key");
		} catch (IOException expected) {
		}
		try {
			desfire.readFile((byte) 9, 0, 0);
			fail("no such file");
		} catch (IOException expected) {
		}
	}

	@Test
	public void theReaderGivesAPassOnlyForTheRightKey() {
		DesfireCard card = DesfireCard.load(ANNA);
		SuedtirolPass[] read = new SuedtirolPass[1];
		boolean[] done = new boolean[1];
		// The first key is not the card's read key and yields no pass. done is reset on each round
		// so the wait covers that round's callback, and read[0] ends holding the pass from
		// READ_KEY.
		for (byte[] key : new byte[][] {new byte[16], READ_KEY}) {
			done[0] = false;
			new CardReader(new IdentityByteTransform(), key, transport(card), card.tag(), false, pass -> {
				read[0] = pass;
				done[0] = true;
			}, CardReader.ApplicationId.SUEDTIROLPASS).execute();
			Run.waitUntil(() -> done[0]);
			assertEquals(key == READ_KEY, read[0] != null);
		}
		assertEquals(ANNA, read[0].getCnumber());
		assertEquals(4, read[0].getLastValidations().size());
	}

	private static Validation at(DateTime time, int carrier) {
		return Validation.create(String.format("%010d%06d%06d%06d%04d%04d%06d", time.getMillis() / 1000, 1, carrier, 201, 1, 0, 2));
	}

	private static Trip trip(DateTime from, DateTime to) {
		Trip trip = new Trip();
		trip.setCarrier("50");
		trip.setFromTime(from);
		trip.setToTime(to);
		return trip;
	}

	@Test
	public void matchingTakesTheCarriersValidationsWithinTheTripsTime() {
		Context context = RuntimeEnvironment.getApplication();
		DateTime from = new DateTime(2026, 12, 14, 8, 0);
		SuedtirolPass pass = new SuedtirolPass();
		pass.lastValidations = new ArrayList<Validation>();
		// The validations fall 14 s and 16 s before the timed trip's start, 55 min after it, and 5
		// min after it from carrier 12.
		pass.lastValidations.add(at(from.minusSeconds(14), 50));
		pass.lastValidations.add(at(from.minusSeconds(16), 50));
		pass.lastValidations.add(at(from.plusMinutes(55), 50));
		pass.lastValidations.add(at(from.plusMinutes(5), 12));
		NfcData.getData(context).put(ANNA, pass);
		SuedtirolPassOAuth server = new SuedtirolPassOAuth();
		Trip timed = trip(from, from.plusMinutes(40));
		Trip open = trip(from.plusMinutes(30), null);
		server.getTrips().add(timed);
		server.getTrips().add(open);
		OAuthData.getData(context).put(ANNA, server);

		Matching.moveValidationToMatchingTrip(context, ANNA);
		// The timed trip (0 to 40 min) takes exactly one of the two early validations, and the
		// open trip from 30 min takes the 55-minute one. The other early one and the carrier-12
		// one stay on the pass.
		assertEquals(1, timed.getValidations().size());
		assertEquals(1, open.getValidations().size());
		assertEquals(2, pass.getLastValidations().size());

		Matching.moveValidationBack(context, ANNA);
		// Moving back returns both matched validations to the pass and empties the trips.
		assertEquals(4, pass.getLastValidations().size());
		assertFalse(timed.hasValidations());
	}
}
