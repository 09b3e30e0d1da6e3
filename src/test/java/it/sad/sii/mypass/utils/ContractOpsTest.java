/*
 * Exercises ContractOps against the stub card-auth server and a simulated card. It covers
 * authentication through a RestClient, reading the variable contract, updating it with
 * RechargeAction and writing it back to file 2. Before each test, setUp loads a new card and opens
 * a MifareDesfire on it, so key changes made by one test do not carry over.
 */
package it.sad.sii.mypass.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.tech.IsoDep;

import it.sad.sii.android.IsoDepTransport;
import it.sad.sii.android.KeyStoreLoader;
import it.sad.sii.android.contract.CardAndContract;
import it.sad.sii.android.contract.ContractOps;
import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.R;
import it.sad.sii.network.RestClient;
import it.sad.sii.spasscards.ContractData;
import it.sad.sii.spasscards.MifareDesfire;
import it.sad.sii.spasscards.VariableContractData;

import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.CardAuthServer;
import stubs.DesfireCard;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class ContractOpsTest {

	private DesfireCard card;
	private MifareDesfire desfire;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		CardAuthServer.start();
		card = DesfireCard.load("000000123456");
		DesfireCard.inField(card);
		desfire = new IsoDepTransport(IsoDep.get(card.tag())).openDesfire(card.tag());
	}

	/**
	 * Builds a client for the configured server and user with the given password, using the
	 * bundled keystore. A wrong password makes the server answer 401.
	 */
	private static RestClient server(String password) throws Exception {
		return new RestClient(Connectivity.SERVER_ADDRESS, Connectivity.SERVER_USERNAME, password, KeyStoreLoader.loadKeyStore(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.mykeystore)));
	}

	/** The error with which the operations end, after their tries. */
	private static Throwable error(rx.Observable<?> operations) {
		// error[0] is read right after subscribe returns, so it holds the error only when the
		// observable ends on the subscribing thread. Any emitted value fails the test.
		Throwable[] error = new Throwable[1];
		operations.subscribe(result -> fail("no error"), e -> error[0] = e);
		return error[0];
	}

	@Test
	public void authenticationAsksTheServerAndGivesUpWithItsLastError() throws Exception {
		// On success, authenticate emits the same MifareDesfire it was given.
		assertSame(desfire, ContractOps.authenticate(server(Connectivity.SERVER_PASSWORD), desfire).toBlocking().single());
		assertTrue(error(ContractOps.authenticate(server("wrong"), desfire)).getMessage().contains("401"));
		// After the card's key 1 changes, the server's answer no longer fits the card, and
		// authentication ends with a "Wrong card response" error.
		card.changeKey(1, "00112233445566778899AABBCCDDEEFF");
		assertTrue(error(ContractOps.authenticate(server(Connectivity.SERVER_PASSWORD), desfire)).getMessage().startsWith("Wrong card response"));
	}

	@Test
	public void theRechargedContractIsWrittenAndCommitted() throws Exception {
		CardAndContract<MifareDesfire, VariableContractData> read = ContractOps.authenticate(server(Connectivity.SERVER_PASSWORD), desfire)
				.map(ContractOps.readContract()).toBlocking().single();
		VariableContractData contract = read.getContract();
		// Set to 99 so that the recharge's reset to 0 is visible.
		contract.lastsequence = 99;
		DateTime recharge = new DateTime(2026, 12, 15, 18, 30);
		new RechargeAction("100000", recharge).call(read);
		assertEquals("20261215", ContractData.dateToString(contract.lastcharge));
		assertEquals(ContractData.dateToString(new Date()), ContractData.dateToString(contract.lastupdate));
		assertEquals(0, contract.lastsequence);
		assertTrue(contract.valid);

		assertSame(desfire, ContractOps.writeContract().call(read));
		assertArrayEquals(contract.toArray(), card.file(2));
		byte[] written = card.file(2);
		try {
			// Without the write key's session the card refuses, and nothing changes.
			desfire.close();
			// The reconnect opens a plain connection, without the session that authenticate had
			// opened.
			desfire.connect();
			contract.lastsequence = 1;
			ContractOps.writeContract().call(read);
			fail("written without authentication");
		} catch (RuntimeException expected) {
		}
		assertArrayEquals(written, card.file(2));
	}
}
