/*
 * Acts as the time limit for one CardReader run. If the reader is still PENDING or RUNNING, it is
 * cancelled and the read starts over with the next key, using the same data map, callback, IsoDep
 * and tag as CardReadListener. A FINISHED reader is left alone, because its listener already takes
 * care of the result.
 */
package it.sad.sii.mypass.utils;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Pair;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.spasscards.CardReader;
import it.sad.sii.spasscards.SuedtirolPass;

import java.util.ArrayList;
import java.util.Map;

/**
 * Gives up on a CardReader that has not finished when this runs, and reads the card again with
 * the remaining keys.
 */
class DelayedCheck implements Runnable {

	private final CardReader cardReader;
	private final ArrayList<Pair<Integer, String>> cardKeys;
	private final Context context;
	private final Map<String, SuedtirolPass> data;
	private final NfcData.NfcCallback callback;
	private final IsoDep tech;
	private final Tag nfcTag;

	DelayedCheck(CardReader cardReader, ArrayList<Pair<Integer, String>> cardKeys, Context context, Map<String, SuedtirolPass> data, NfcData.NfcCallback callback, IsoDep tech, Tag nfcTag) {
		this.cardReader = cardReader;
		this.cardKeys = cardKeys;
		this.context = context;
		this.data = data;
		this.callback = callback;
		this.tech = tech;
		this.nfcTag = nfcTag;
	}

	@Override
	public void run() {
		// a cancelled reader does not call its listener, so only this moves on to the next key
		if (cardReader.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(true) may also interrupt the background thread. The key list is shortened as
			// in CardReadListener, so it must hold at least one key.
			cardReader.cancel(true);
			Nfc.readCard(context, new ArrayList<Pair<Integer, String>>(cardKeys.subList(1, cardKeys.size())), data, callback, tech, nfcTag);
		}
	}
}
