/*
 * Asks for confirmation before deleting a user. A click builds a yes/no dialog whose message is
 * the confirm-delete text formatted with the user's name. The deletion itself is left to a
 * DeleteUserDialogListener, which is given this object so it can reach the adapter and the user.
 */
package it.sad.sii.mypass.ui;

import android.os.Bundle;
import android.view.View;

import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.User;

final class DeleteUserClickListener implements View.OnClickListener {

	final UsersActivity.UserArrayAdapter adapter;

	final String userName;
	final User user;

	DeleteUserClickListener(UsersActivity.UserArrayAdapter adapter,
							String userName, User user) {
		this.adapter = adapter;
		this.userName = userName;
		this.user = user;
	}

	@Override
	public final void onClick(View v) {
		YesNoMaybeDialogFragment dialogFragment = new YesNoMaybeDialogFragment();
		Bundle bundle = new Bundle();
		// String.format fills the user's name into the format string taken from resources.
		bundle.putString("MESSAGE",
				String.format(this.adapter.activity.getResources()
						.getString(R.string.confirm_delete_user), this.userName));
		bundle.putInt("POSITIVE_BUTTON",
				R.string.yes);
		bundle.putInt("NEGATIVE_BUTTON",
				R.string.no);
		dialogFragment.setArguments(bundle);
		dialogFragment.setListener(new DeleteUserDialogListener(this));
		dialogFragment
				.show(this.adapter.activity.getSupportFragmentManager(), "dialog");
	}
}
