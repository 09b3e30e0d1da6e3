/*
 * Dialog listener that overrides no answer, so every button runs only the empty base callbacks.
 */
package it.sad.sii.mypass.ui;

final class ActivityDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	ActivityDialogListener(BaseActivity activity) {
		this.activity = activity;
	}

}
