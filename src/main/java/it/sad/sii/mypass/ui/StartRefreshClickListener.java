/*
 * Forwards a click on the start screen's refresh control to the activity's refresh method.
 */
package it.sad.sii.mypass.ui;

import android.view.View;

final class StartRefreshClickListener implements View.OnClickListener {

	final StartActivity activity;

	StartRefreshClickListener(StartActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.refresh();
	}
}
