package it.sad.sii.mypass.ui;

import android.view.View;

import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;

final class HelpButtonClickListener implements View.OnClickListener {
	final int position;
	final CardTravellistFragment.MyExpandableListAdapter adapter;

	HelpButtonClickListener(CardTravellistFragment.MyExpandableListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {
		// Position 0 is the last-validations group and 1 the travels group; other positions show
		// nothing. The travels help is formatted with the page size twice and the more-travels label.
		if (this.position == 0) {
			((CardInfoActivity) this.adapter.fragment.getActivity())
					.showDialog(
							this.adapter.fragment.getResources().getString(
									R.string.last_validations), this.adapter.fragment
									.getResources().getString(
											R.string.help_last_validations), false);
		} else if (this.position == 1) {
			((CardInfoActivity) this.adapter.fragment.getActivity())
					.showDialog(
							this.adapter.fragment.getResources().getString(R.string.travels),
							String.format(
									this.adapter.fragment.getResources().getString(
											R.string.help_travels),
									String.valueOf(OAuthData.LIMIT_TRAVELS),
									String.valueOf(OAuthData.LIMIT_TRAVELS),
									this.adapter.fragment.getResources().getString(
											R.string.more_travels)), false);
		}
	}
}
