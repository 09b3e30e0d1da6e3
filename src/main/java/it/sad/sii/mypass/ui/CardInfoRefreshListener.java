/*
 * Handles the swipe-to-refresh gesture on the card info screen. When the device is online it
 * disables the menu buttons, opens one request id and asks the activity to fetch the cards
 * overview for each stored user whose expiry is still in the future. When offline it shows a toast
 * and stops the refresh spinner straight away.
 */
package it.sad.sii.mypass.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.User;
import it.sad.sii.mypass.utils.Connectivity;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.oauth.SiiOAuthActivity;

import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;

final class CardInfoRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

	final CardInfoActivity activity;

	CardInfoRefreshListener(CardInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onRefresh() {
		if (Connectivity.checkInternet(this.activity) == Connectivity.State.ON) {
			// disable menu buttons
			this.activity.menuButtonsEnabled = false;
			this.activity.supportInvalidateOptionsMenu();
			// get cards overview
			ArrayList<User> users = DBAccess.getInstance(this.activity).getUsers();
			// One request id is created before the loop and passed to every user's fetch, so all
			// fetches started by this refresh share it.
			UUID requestId = this.activity.newRequest(SiiOAuthActivity.Request.GET_ALL_CARDS_OVERVIEW);
			for (User user : users) {
				// A user whose expiry is now or earlier is skipped; with no such user, no fetch is
				// started at all.
				if (user.getExpire().isAfter(DateTime.now())) {
					this.activity.getAllCardsOverview(requestId, OAuthData.getConsumerKey(),
							OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(),
							user.getSecret());
				}
			}
		} else {
			Toast.makeText(this.activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
			// No request is started on this path, so the spinner is turned off here.
			this.activity.swipeRefreshLayout.setRefreshing(false);
		}
	}
}
