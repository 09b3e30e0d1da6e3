/*
 * Opens a detail screen for the tapped child row of a card's expandable list, choosing by the type
 * of the row object. Validation, trip and travel rows each start their own activity with a row
 * index and the fragment's current card number. A text row whose text equals the no-data or
 * more-travels label asks the activity to load more travels when online, or shows a go-to-settings
 * dialog when offline. The tapped group and child positions are stored on the fragment before any
 * of this.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.Travel;
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.mypass.utils.Connectivity;
import it.sad.sii.spasscards.Validation;

final class CardTravellistChildClickListener implements ExpandableListView.OnChildClickListener {

	final CardTravellistFragment fragment;

	final CardTravellistFragment.MyExpandableListAdapter adapter;

	CardTravellistChildClickListener(CardTravellistFragment fragment,
									 CardTravellistFragment.MyExpandableListAdapter adapter) {
		this.fragment = fragment;
		this.adapter = adapter;
	}

	@Override
	public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
									  int childPosition, long id) {
		// These are recorded on every click, even for rows that open nothing.
		this.fragment.currentGroup = groupPosition;
		this.fragment.currentChild = childPosition;
		Object child = this.adapter.getChild(groupPosition, childPosition);
		if (child instanceof Validation) {
			Intent intent = new Intent(this.fragment.getActivity(), ValidationActivity.class);
			// For a validation row the child position is passed unchanged as the validation index.
			intent.putExtra("EXTRA_VALIDATION_INDEX", childPosition);
			intent.putExtra("EXTRA_CNUMBER", this.fragment.currentCnumber);
			this.fragment.startActivity(intent);
		} else if (child instanceof Trip) {
			Intent intent = new Intent(this.fragment.getActivity(), TripActivity.class);
			intent.putExtra("EXTRA_TRIP_INDEX", childPosition);
			intent.putExtra("EXTRA_CNUMBER", this.fragment.currentCnumber);
			this.fragment.startActivity(intent);
		} else if (child instanceof Travel) {
			// Example: with 3 trips listed before the travels, a travel at child position 5 gets
			// travel index 5 - 3 = 2.
			Intent intent = new Intent(this.fragment.getActivity(), TravelActivity.class);
			// the position is the entire childs list and we need the relative to the travel type
			intent.putExtra("EXTRA_TRAVEL_INDEX",
					childPosition - OAuthData.getData(this.fragment.getActivity(),
							this.fragment.currentCnumber).getNTrips());
			intent.putExtra("EXTRA_CNUMBER", this.fragment.currentCnumber);
			this.fragment.startActivity(intent);
		} else if (child instanceof String) {
			String rowText = (String) child;
			// The text is compared with the current resource strings, so only these two labels
			// react; any other text row is ignored.
			if (rowText.equals(this.fragment.getResources()
					.getString(R.string.no_data_from_server)) || rowText.equals(this.fragment
					.getResources().getString(R.string.more_travels))) {
				if (Connectivity.checkInternet(this.fragment.getActivity()) == Connectivity.State
						.ON) {
					((CardInfoActivity) this.fragment.getActivity())
							.loadMoreTravels(this.fragment.currentCnumber);
				} else {
					((BaseActivity) this.fragment.getActivity())
							.showDialogWithGoToSettings(
									this.fragment.getResources().getString(
											R.string.no_internet));
				}
			}
		}
		// Returning false tells the ExpandableListView that the click was not consumed.
		return false;
	}
}
