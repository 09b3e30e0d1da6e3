/*
 * On the negative answer, opens the system Settings screen on top of the attached activity, which
 * this code does not finish. The positive and neutral answers keep the empty base callbacks.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;
import android.provider.Settings;

final class SettingsDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	SettingsDialogListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	final void onNegative() {
		super.onNegative();
		BaseActivity activity = getActivity();
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		activity.startActivity(intent);
	}

}
