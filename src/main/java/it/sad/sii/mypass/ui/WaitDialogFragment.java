/*
 * Shows a non-cancelable, indeterminate progress dialog. Its text comes from the MESSAGE argument,
 * given as a string resource id or a string; any other value, or no argument, leaves it empty. The
 * fragment retains its instance.
 */
package it.sad.sii.mypass.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class WaitDialogFragment extends DialogFragment {

	public static final String MESSAGE = "MESSAGE";
	
	/**
	 * Set in onAttach, which runs before onCreateDialog, and cleared in onDetach so no detached
	 * activity is kept.
	 */
	private Activity activity;
	
	private String messageText = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public void onDestroyView() {
		// keep the retained dialog from being dismissed on configuration changes
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setRetainInstance(true);
		Bundle args = getArguments();
		if (args != null && args.containsKey(MESSAGE)) {
			Object message = args.get(MESSAGE);
			if (message instanceof Integer) {
				messageText = getResources().getString((Integer) message);
			} else if (message instanceof String) {
				messageText = (String) message;
			}
		}
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(messageText);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		return progressDialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}
	
}
