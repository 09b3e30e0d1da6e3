/*
 * Continues a key-by-key card read over a shared map of passes by card number. Each CardReader run
 * reports here. A null pass starts Nfc.readCard again with the same map, callback, IsoDep and tag
 * but one key fewer. A pass that was read replaces the map entry, its validations are matched to
 * trips and travels, both data files are written, and the database sync time is set, all before
 * the optional callback sees the card.
 */
package it.sad.sii.mypass.utils;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Pair;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.spasscards.CardReader;
import it.sad.sii.spasscards.SuedtirolPass;

import java.util.ArrayList;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Receives the result of a CardReader run with the first stored key of cardKeys. A pass read is stored
 * under its card number; otherwise the card is read again with the remaining keys.
 */
class CardReadListener implements CardReader.Listener {

	private final Context context;
	private final Map<String, SuedtirolPass> data;
	private final Tag nfcTag;
	private final NfcData.NfcCallback callback;
	private final ArrayList<Pair<Integer, String>> cardKeys;
	private final IsoDep tech;

	CardReadListener(Context context, int userId, Map<String, SuedtirolPass> data, Tag nfcTag, NfcData.NfcCallback callback, ArrayList<Pair<Integer, String>> cardKeys, IsoDep tech) {
		this.context = context;
		this.data = data;
		this.nfcTag = nfcTag;
		this.callback = callback;
		this.cardKeys = cardKeys;
		this.tech = tech;
	}

	@Override
	public void onCardRead(SuedtirolPass card) {
		if (card == null) {
			// The tail is copied into a new list so the next run holds no view of this list. With
			// keys [k1, k2, k3] the next run gets [k2, k3]. cardKeys must not be empty here,
			// because subList(1, 0) throws.
			Nfc.readCard(context, new ArrayList<Pair<Integer, String>>(cardKeys.subList(1, cardKeys.size())), data, callback, tech, nfcTag);
		} else {
			String cnumber = card.getCnumber();
			// validations of the pass read before go back from the trips, those of the new pass go to its trips
			Matching.moveValidationBack(context, cnumber);
			data.put(cnumber, card);
			Matching.moveValidationToMatchingTravel(context, cnumber);
			Matching.moveValidationToMatchingTrip(context, cnumber);
			// The files are saved only after the put and the three moves, so they hold the merged
			// state.
			FileAccess.getInstance(context).writeDataFromOAuth();
			FileAccess.getInstance(context).writeDataFromNfc();
			// The sync time is the moment of this call, in the device's default time zone.
			DBAccess.getInstance(context).updateLastSyncNfc(cnumber, new DateTime());
			
			if (callback != null) {
				callback.onNfcResult(card);
			}
		}
	}
}
