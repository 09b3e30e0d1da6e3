package it.sad.sii.mypass.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

final class SelectCardItemClickListener implements AdapterView.OnItemClickListener {

	final SelectCardActivity activity;

	final List cardsList;

	SelectCardItemClickListener(SelectCardActivity activity, List cardsList) {
		this.activity = activity;
		this.cardsList = cardsList;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent intent = new Intent(this.activity, CardInfoActivity.class);
		// The list must hold card numbers as Strings in row order; any other element type makes
		// this cast throw.
		intent.putExtra("EXTRA_CNUMBER", (String) this.cardsList.get(position));
		this.activity.startActivity(intent);
	}
}
