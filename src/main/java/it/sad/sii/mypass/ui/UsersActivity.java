/*
 * Lists the stored users in a ListView. On each resume the users are read again from DBAccess and
 * the adapter is replaced, so changes made elsewhere show when the screen returns. Rows are
 * display-only, and each has a delete icon wired to DeleteUserClickListener. The action bar offers
 * up navigation and an add-user entry that starts login.
 */
package it.sad.sii.mypass.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.User;
import it.sad.sii.mypass.utils.DBAccess;

import java.util.ArrayList;
import java.util.List;

public class UsersActivity extends BaseActivity {

	private static final String LOG_TAG = UsersActivity.class.getName();

	/**
	 * Adapter over the list it was built with. The -1 resource id is never inflated, because
	 * getView inflates the useritem layout itself.
	 */
	class UserArrayAdapter extends ArrayAdapter<User> {
		private final Context context;
		final UsersActivity activity = UsersActivity.this;
		List<User> users;

		public UserArrayAdapter(Context context, List<User> users) {
			super(context, -1, users);
			this.context = context;
			this.users = users;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.useritem, parent, false);
			TextView name = (TextView) rowView.findViewById(R.id.name);
			TextView expire = (TextView) rowView.findViewById(R.id.expire);
			ImageView deleteImage = (ImageView) rowView.findViewById(R.id.user_delete_icon);
			User user = users.get(position);
			String text = null;
			// A null or empty display name falls back to the user string, the id and the
			// no_username string joined by spaces, and the name title is hidden.
			if (user.getDisplayName() == null
					|| user.getDisplayName().equals("")) {
				text = getResources().getString(R.string.user) + " "
						+ user.getId() + " "
						+ getResources().getString(R.string.no_username);
				View titleView = rowView.findViewById(R.id.name_title);
				titleView.setVisibility(View.GONE);
			} else {
				text = user.getDisplayName();
			}
			name.setText(text);
			expire.setText(user.getExpireAsString());
			// The delete listener receives this adapter, the label just shown and the row's user.
			deleteImage.setOnClickListener(new DeleteUserClickListener(this, text, user));
			return rowView;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.users);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.users);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.users, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.add_user:
			login();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume keeps the list current after returning from any screen started
		// here.
		refreshView();
	}
	
	@Override
	public void refreshView() {
		// A new adapter replaces the old one, so the list reflects the database as of this call.
		ArrayList<User> users = DBAccess.getInstance(this).getUsers();
		UserArrayAdapter adapter = new UserArrayAdapter(this, users);
		ListView lv = (ListView) findViewById(R.id.selectuserlist);
		lv.setAdapter(adapter);
	}	
	
}
