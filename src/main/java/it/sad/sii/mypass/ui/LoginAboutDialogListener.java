/*
 * Dialog listener whose positive answer starts login. Its negative answer also starts login, then
 * finishes the current activity and opens AboutActivity. The neutral answer keeps the empty base
 * callback.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;

final class LoginAboutDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	LoginAboutDialogListener(BaseActivity activity) {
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
		activity.login();
		activity.finish();
		activity.startActivity(new Intent(activity, AboutActivity.class));
	}        
	
}
