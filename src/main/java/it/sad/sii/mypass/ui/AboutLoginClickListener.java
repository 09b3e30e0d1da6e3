/*
 * Click handler that starts login on the AboutActivity given at construction, whichever view was
 * clicked.
 */
package it.sad.sii.mypass.ui;

import android.view.View;

final class AboutLoginClickListener implements View.OnClickListener {

	final AboutActivity activity;
	
	AboutLoginClickListener(AboutActivity activity) {
		this.activity = activity;
	}	
	
	@Override
	public final void onClick(View v) {
		activity.login();
	}
	
}
