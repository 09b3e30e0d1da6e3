/*
 * Handles the answers of a YesNoMaybeDialogFragment. The positive answer starts login on the
 * activity the fragment attached. The negative answer finishes that activity and opens
 * AboutActivity in its place, and the neutral answer does nothing.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;

final class AboutDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	AboutDialogListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	final void onPositive() {
		super.onPositive();
		BaseActivity activity = getActivity();
		activity.login();
	}

	@Override
	final void onNegative() {
		super.onNegative();
		BaseActivity activity = getActivity();
		activity.finish();
		activity.startActivity(new Intent(activity, AboutActivity.class));
	}        
	
}
