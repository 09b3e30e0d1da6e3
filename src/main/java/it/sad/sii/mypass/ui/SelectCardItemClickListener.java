/*
 * Opens the card info screen for the tapped card, passing that row's card number as EXTRA_CNUMBER.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

final class SelectCardItemClickListener implements AdapterView.OnItemClickListener {

	final SelectCardActivity activity;

	final List<String> cnumbers;

	SelectCardItemClickListener(SelectCardActivity activity, List<String> cnumbers) {
		this.activity = activity;
		// The list reference is kept as given, so it must stay aligned with the rows shown.
		this.cnumbers = cnumbers;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent intent = new Intent(this.activity, CardInfoActivity.class);
		// The list holds the card numbers in row order.
		intent.putExtra("EXTRA_CNUMBER", this.cnumbers.get(position));
		this.activity.startActivity(intent);
	}
}
