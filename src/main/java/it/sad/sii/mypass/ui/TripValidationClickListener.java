/*
 * Opens the validation screen for one validation of the trip shown in the activity. Travel index,
 * trip index and card number are read from the activity at click time. The validation index is the
 * position fixed at creation.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;
import android.view.View;

final class TripValidationClickListener implements View.OnClickListener {

	final TripActivity activity;

	final int position;

	TripValidationClickListener(TripActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(this.activity, ValidationActivity.class);
		// Unlike validation rows opened from the card list, this intent also carries travel and
		// trip indices, placing the validation inside a trip.
		intent.putExtra("EXTRA_TRAVEL_INDEX", this.activity.currentTravel);
		intent.putExtra("EXTRA_TRIP_INDEX", this.activity.currentTrip);
		intent.putExtra("EXTRA_VALIDATION_INDEX", this.position);
		intent.putExtra("EXTRA_CNUMBER", this.activity.currentCnumber);
		this.activity.startActivity(intent);
	}
}
