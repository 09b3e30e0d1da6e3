/*
 * Tests signing in through the operator's login page: a successful login, a refused password, a
 * forged verifier that the token exchange refuses, and a server that never answers. about() opens
 * the app with no user stored and presses its login button, which starts the login page; each test
 * then completes, distorts or stalls that flow and reads the dialog left on the about screen.
 */
package it.sad.sii.mypass.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.Run;
import it.sad.sii.mypass.model.User;
import it.sad.sii.mypass.ui.AboutActivity;
import it.sad.sii.mypass.ui.StartActivity;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.oauth.SiiOAuthWebViewActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.HostRunner;
import stubs.WebService;

@RunWith(HostRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		WebService.start();
	}

	private static AboutActivity about() {
		Activity start = Run.open(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		// With no user stored, the start screen moves straight on to the about screen.
		AboutActivity about = Run.next(start, AboutActivity.class);
		about.findViewById(R.id.login_button).performClick();
		return about;
	}

	private static String message(AboutActivity about) {
		return ((TextView) Run.dialog(about).getDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void loginStoresTheUserAndRestartsAtTheStartScreen() {
		StartActivity start = Run.login("anna", "anna-pass-1");
		List<User> users = DBAccess.getInstance(start).getUsersWithValidToken();
		assertEquals(1, users.size());
		assertTrue(users.get(0).getToken().length() > 0);
		// After login the start screen shows the no_data_2 view, since no card data has been
		// fetched yet.
		assertEquals(View.VISIBLE, start.findViewById(R.id.no_data_2).getVisibility());
	}

	@Test
	public void refusedPasswordAndAbortedLoginStoreNoUser() {
		AboutActivity about = about();
		// A refused password gives no callback, so the page closes cancelled and the about screen
		// shows the aborted-login dialog.
		assertEquals(Activity.RESULT_CANCELED, Run.signIn(about, "anna", "wrong"));
		Run.waitUntil(() -> about.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		assertEquals(about.getString(R.string.login_aborted), message(about));
		assertTrue(DBAccess.getInstance(about).getUsers().isEmpty());
	}

	@Test
	public void refusedAccessTokenShowsTheLoginError() {
		AboutActivity about = about();
		Intent page = Run.startedForResult(about, SiiOAuthWebViewActivity.class).intent;
		String callback = WebService.signIn(page.getDataString(), "anna", "anna-pass-1");
		Run.leave(about);
		// The callback is taken from a real sign-in, but its oauth_verifier value is swapped for
		// "forged", so the page's result looks successful while the access-token exchange that
		// follows is refused.
		Run.back(about, page, Activity.RESULT_OK, new Intent().setData(Uri.parse(callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=forged"))));
		// Only the first five characters of login_error are compared, since the full message goes
		// on with details from the failure.
		assertTrue(message(about).startsWith(about.getString(R.string.login_error).substring(0, 5)));
		assertTrue(DBAccess.getInstance(about).getUsers().isEmpty());
	}

	@Test
	public void loginWithoutAnswerTimesOut() {
		// A silent web service never answers, so the login request can only end by its timeout.
		WebService.silent(true);
		AboutActivity about = about();
		// Eleven seconds of main-looper time pass at once, enough for the request's timeout to
		// fire.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		assertEquals(about.getString(R.string.response_error, about.getString(R.string.timeout)), message(about));
		WebService.silent(false);
	}
}
