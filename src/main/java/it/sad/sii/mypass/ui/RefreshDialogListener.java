/*
 * The positive answer calls the attached activity's refresh, and the negative one only its
 * refreshView. The neutral answer stays a no-op.
 */
package it.sad.sii.mypass.ui;

final class RefreshDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	transient final BaseActivity activity;
	
	RefreshDialogListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	final void onPositive() {
		super.onPositive();
		BaseActivity activity = getActivity();
		activity.refresh();
	}

	@Override
	final void onNegative() {
		super.onNegative();
		BaseActivity activity = getActivity();
		activity.refreshView();
	}        
	
}
