/*
 * Runs one read attempt with one key. In the background it connects, selects the application,
 * authenticates with the read key and reads the fixed contract, variable contract and validation
 * files, optionally with a watchdog that keeps the tag alive. Every failure, refused or thrown,
 * becomes a null result, so the listener cannot tell a wrong key from a lost card. Bytes read pass
 * through the ByteTransform and are decoded as ISO-8859-1 before the model classes parse them.
 */
package it.sad.sii.spasscards;

import android.nfc.Tag;
import android.os.AsyncTask;

import it.sad.sii.util.ByteUtils;
import it.sad.sii.util.CardChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Reads the pass from the card in the background and hands it to the listener on the main thread:
 * null when the card could not be read, for example because the key is wrong.
 */
public final class CardReader extends AsyncTask<Void, Void, SuedtirolPass> {

	/** Key number 3 reads the application's files. */
	private static final byte READ_KEY = 3;
	private static final byte FIXED_CONTRACT_FILE = 1;
	private static final byte VARIABLE_CONTRACT_FILE = 2;
	private static final byte VALIDATIONS_FILE = 3;
	/** The variable contract is in the data version 3 layout, as ReadContract reads it. */
	private static final int CONTRACT_TYPE = 3;
	/** Each validation record is 42 characters, destination included. */
	private static final int VALIDATION_RECORD_SIZE = 42;

	public enum ApplicationId {
		SUEDTIROLPASS(new byte[]{0x10, 0x00, 0x00});

		final byte[] aid;

		ApplicationId(byte[] aid) {
			this.aid = aid;
		}
	}

	public interface Listener {
		void onCardRead(SuedtirolPass pass);
	}

	private final ByteTransform transform;
	private final byte[] key;
	private final CardChannel channel;
	private final Tag tag;
	/** Keeps the reader awake on the tag while reading. */
	private final boolean keepAlive;
	private final Listener listener;
	private final ApplicationId applicationId;

	public CardReader(ByteTransform transform, byte[] key, CardChannel channel, Tag tag, boolean keepAlive,
			Listener listener, ApplicationId applicationId) {
		this.transform = transform;
		this.key = key;
		this.channel = channel;
		this.tag = tag;
		this.keepAlive = keepAlive;
		this.listener = listener;
		this.applicationId = applicationId;
	}

	@Override
	protected SuedtirolPass doInBackground(Void... params) {
		// The watchdog is started only when keepAlive is set, and the null lets finally know
		// whether there is one to stop.
		NfcKeepAlive.CardWatchdogRearm watchdog = null;
		if (keepAlive) {
			watchdog = new NfcKeepAlive.CardWatchdogRearm(NfcKeepAlive.Tag_getTagService(tag), NfcKeepAlive.Tag_getServiceHandle(tag));
			watchdog.start();
		}
		MifareDesfire card = new MifareDesfire(channel, tag.getId());
		try {
			// The checks short-circuit: authentication runs only after a successful connect and
			// select. A false from any of them ends the attempt with null, still passing through
			// finally.
			if (!card.connect() || !card.selectApplication(applicationId.aid) || !card.authenticate(READ_KEY, key)) {
				return null;
			}
			SuedtirolPass pass = new SuedtirolPass();
			pass.cardId = ByteUtils.toHexString(card.uid);
			pass.authenticated = true;
			// Length 0 reads each data file to its end. Both contract files are read before the
			// validations, so an error in either one skips the validations and gives null.
			pass.contractData = new ContractData(FixedContractData.create(readText(card.readFile(FIXED_CONTRACT_FILE, 0, 0))),
					VariableContractData.create(readText(card.readFile(VARIABLE_CONTRACT_FILE, 0, 0)), CONTRACT_TYPE));
			pass.lastValidations = readValidations(card);
			return pass;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, the early null included, so the channel is closed and any
			// watchdog stopped after each attempt.
			card.close();
			if (watchdog != null) {
				watchdog.forceStop();
			}
		}
	}

	private String readText(byte[] data) throws IOException {
		// ISO-8859-1 maps each byte of the transformed array to exactly one character.
		return new String(transform.transform(data), "ISO-8859-1");
	}

	/**
	 * Newest validation first. A record file without records answers with an error, which gives
	 * an empty list.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Validation> readValidations(MifareDesfire card) throws IOException {
		ArrayList<Validation> validations = new ArrayList<Validation>();
		byte[] records;
		try {
			records = card.readRecords(VALIDATIONS_FILE, 0, 0);
		} catch (IOException e) {
			// Only the record read is guarded here. An IOException while decoding below is not
			// caught, and it ends the whole attempt with null.
			return validations;
		}
		// Only whole records are parsed. With 100 bytes, records start at 0 and 42, and the last
		// 16 bytes are ignored.
		for (int i = 0; i + VALIDATION_RECORD_SIZE <= records.length; i += VALIDATION_RECORD_SIZE) {
			Validation validation = Validation.create(readText(Arrays.copyOfRange(records, i, i + VALIDATION_RECORD_SIZE)));
			if (validation != null) {
				validations.add(validation);
			}
		}
		Collections.sort(validations, new DescendingTimestampComparator(this));
		return validations;
	}

	@Override
	protected void onPostExecute(SuedtirolPass result) {
		// Runs on the main thread. listener must not be null, and it receives null for every
		// failed attempt.
		listener.onCardRead(result);
	}
}
