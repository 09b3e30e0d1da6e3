/*
 * Dialog listener that calls retrieveKeys on the attached activity for the positive answer;
 * negative and neutral do nothing.
 */
package it.sad.sii.mypass.ui;

final class RetrieveKeysDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	RetrieveKeysDialogListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	final void onPositive() {
		super.onPositive();
		BaseActivity activity = getActivity();
		activity.retrieveKeys();
	}
	
}
