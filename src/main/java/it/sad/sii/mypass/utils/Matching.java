/*
 * Moves a card's validations between the NFC store's last-validations list and the trips of the
 * OAuth store for the same card id. moveValidationBack empties every trip back into the list. The
 * two match methods then hand each listed validation to a trip that fits by cancellation state,
 * carrier and time. Calling moveValidationBack first means a following match pass sees every
 * validation again. All three methods do nothing unless both stores hold data for the id.
 */
package it.sad.sii.mypass.utils;

import android.content.Context;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.mypass.model.Travel;
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.spasscards.SuedtirolPass;
import it.sad.sii.spasscards.Validation;

import java.util.ListIterator;

public class Matching {
	
	/**
	 * Both values are seconds. The first is the tolerance on each side of a trip's times. The
	 * second is the window after departure used when a trip has no end time.
	 */
	private static final int TIMESTAMP_OFFSET = 15;
	private static final int TIMESTAMP_OFFSET_SAME_TRIP = 60*60;
	
	/**
	 * All bounds are strict. For a trip from 10:00:00 to 10:30:00, a validation at 09:59:50 passes
	 * (it is after 09:59:45), but one at 10:30:20 fails (it is not before 10:30:15). Without an
	 * end time, the window runs to 11:00:00. The trip carrier must equal the validation carrier as
	 * decimal text, or be empty when the validation carrier is 0.
	 */
	private static boolean matches(Validation validation, Trip trip) {

		return (validation.isCancelled == trip.isCancelled()) 
				&& (trip.getCarrier().equals(validation.carrier + "") || (trip.getCarrier().equals("") && (validation.carrier == 0)))
			    && (trip.getFromTime().minusSeconds(TIMESTAMP_OFFSET).isBefore(validation.getTimestampAsDateTime())) 
			    && ((trip.hasToTime()) ? (trip.getToTime().plusSeconds(TIMESTAMP_OFFSET).isAfter(validation.getTimestampAsDateTime())) : (trip.getFromTime().plusSeconds(TIMESTAMP_OFFSET_SAME_TRIP).isAfter(validation.getTimestampAsDateTime())));
	}
	
	public static void moveValidationBack(Context context, String id) {
		if (NfcData.hasData(context, id) && OAuthData.hasData(context, id)) {
			SuedtirolPass nfcData = NfcData.getData(context, id);
			SuedtirolPassOAuth oauthData = OAuthData.getData(context, id);
			
			if (oauthData != null) {
				if (oauthData.hasTravels()) {
					for (Travel travel : oauthData.getTravels()) {
						if (travel.hasTrips()) {
							for (Trip trip : travel.getTrips()) {
								if (trip.hasValidations()) {
									// Validations in trips under travels are returned whatever
									// nfcData.validationsRead() says, while standalone trips are
									// only emptied when it is true.
									NfcData.getData(context, id).getLastValidations().addAll(trip.getValidations());
									trip.deleteValidations();
								}
							}
						}
					}
				}
				
				if ((nfcData != null) && (nfcData.validationsRead())) {
					if (oauthData.hasTrips()) {
						for (Trip trip : oauthData.getTrips()) {
							if (trip.hasValidations()) {
								nfcData.getLastValidations().addAll(trip.getValidations());
								trip.deleteValidations();
								}	
							}
						}
					}
				}		
			}

	}
	
	public static void moveValidationToMatchingTravel(Context context, String id) {
		if (NfcData.hasData(context, id) && OAuthData.hasData(context, id)) {
			SuedtirolPassOAuth oauthData = OAuthData.getData(context, id);
			SuedtirolPass nfcData = NfcData.getData(context, id);
			
			if (oauthData != null) {	
				if (oauthData.hasTravels() && (nfcData != null) && (nfcData.validationsRead()) && (nfcData.getLastValidations() != null)) {
					for (Travel travel : oauthData.getTravels()) {
						if (travel.hasTrips()) {
							for (Trip trip : travel.getTrips()) {
								
								// The list is fetched again for each trip, and matches are removed
								// through the iterator. A validation therefore goes to the first
								// matching trip in iteration order and is not offered to later
								// trips.
								ListIterator<Validation> listIterator = NfcData.getData(context, id).getLastValidations().listIterator();
								while (listIterator.hasNext()) {
									Validation validation = listIterator.next();
									if (matches(validation, trip)) {
										trip.addValidation(validation);
										listIterator.remove();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	public static void moveValidationToMatchingTrip(Context context, String id) {
		if (NfcData.hasData(context, id) && OAuthData.hasData(context, id)) {
			SuedtirolPassOAuth oauthData = OAuthData.getData(context, id);
			SuedtirolPass nfcData = NfcData.getData(context, id);
			
			if (oauthData != null) {	
				// Same matching as moveValidationToMatchingTravel, applied to trips that belong to
				// no travel.
				if ((oauthData.hasTrips()) && (nfcData != null) && (nfcData.validationsRead()) && (nfcData.getLastValidations() != null)) {
					for (Trip trip : oauthData.getTrips()) {
						
						ListIterator<Validation> listIterator = NfcData.getData(context, id).getLastValidations().listIterator();
							while (listIterator.hasNext()) {
								Validation validation = listIterator.next();
								
								if (matches(validation, trip)) {
									trip.addValidation(validation);
									listIterator.remove();
								}
							}
						}
					}
				}
			}
				
		}
}
