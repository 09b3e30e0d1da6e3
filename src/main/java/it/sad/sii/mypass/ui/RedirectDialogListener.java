/*
 * Dialog listener whose positive answer makes the attached activity redirect to the correct
 * activity; the other answers do nothing.
 */
package it.sad.sii.mypass.ui;

final class RedirectDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	RedirectDialogListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	final void onPositive() {
		super.onPositive();
		BaseActivity activity = getActivity();
		activity.redirectToCorrectActivity();
	}
	
}
