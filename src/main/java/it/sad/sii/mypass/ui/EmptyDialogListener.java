/*
 * Keeps all three empty base callbacks, so no answer triggers any further action.
 */
package it.sad.sii.mypass.ui;

final class EmptyDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	EmptyDialogListener(BaseActivity activity) {
		this.activity = activity;
	}

}
