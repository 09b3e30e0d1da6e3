package it.sad.sii.mypass.ui;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.utils.DBAccess;

final class DeleteUserDialogListener extends YesNoMaybeDialogFragment.DialogListener<BaseActivity> {

	final DeleteUserClickListener owner;

	DeleteUserDialogListener(DeleteUserClickListener owner) {
		this.owner = owner;
	}

	@Override
	final void onPositive() {
		super.onPositive();
		// remove user data
		final BaseActivity activity = getActivity();
		// Card data is removed first, while the user's card numbers can still be looked up.
		for (final String cnumber : DBAccess.getInstance(activity).getCnumbersForUser(this.owner.user.getId())) {
			OAuthData.deleteData(activity, cnumber);
			NfcData.deleteData(activity, cnumber);
		}
		// Card links go before the user row, since they are found by the user's ID.
		DBAccess.getInstance(activity).deleteCnumbersForUser(this.owner.user.getId());
		DBAccess.getInstance(activity).deleteUser(this.owner.user.getId());
		// reload the list in order to update the view with one user less
		// note: if it was the last user in the list (i.e. users empty) we redirect to the
		// correct activity instead
		this.owner.adapter.users = DBAccess.getInstance(activity).getUsers();
		// With no users left the list cannot show anything, so the activity redirects instead.
		if (this.owner.adapter.users == null || this.owner.adapter.users.isEmpty()) {
			this.owner.adapter.activity.redirectToCorrectActivity();
		} else {
			this.owner.adapter.activity.refreshView();
		}
	}
}
