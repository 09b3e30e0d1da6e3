/*
 * Opens the trip screen for one trip of the travel shown in the activity. The card number and
 * travel index are read from the activity at click time. The trip index is the row position fixed
 * when the listener was created.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;
import android.view.View;

final class TravelTripClickListener implements View.OnClickListener {

	final TravelActivity activity;

	final int position;

	TravelTripClickListener(TravelActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(this.activity, TripActivity.class);
		intent.putExtra("EXTRA_CNUMBER", this.activity.currentCnumber);
		intent.putExtra("EXTRA_TRAVEL_INDEX", this.activity.currentTravel);
		intent.putExtra("EXTRA_TRIP_INDEX", this.position);
		this.activity.startActivity(intent);
	}
}
