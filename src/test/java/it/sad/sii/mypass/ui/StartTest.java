/*
 * Checks what the launcher path shows before anyone logs in. StartActivity finishes and hands over
 * to AboutActivity, which offers login, a language spinner and the version, and raises a toast
 * about NFC or internet. The language chosen on the About screen is saved through SPAccess, and a
 * later launch comes up in that language.
 */
package it.sad.sii.mypass.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import it.sad.sii.mypass.AppState;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.utils.SPAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HostRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppState.reset();
	}

	/** Opens StartActivity as the launcher does and returns the screen it leads to. */
	static Activity launch() {
		// setup() runs the full create-to-resume cycle, so StartActivity has already queued its
		// next screen and called finish. The recorded intent is replayed into AboutActivity, but
		// its target class is not asserted.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertTrue(start.isFinishing());
		return Robolectric.buildActivity(AboutActivity.class, next).setup().get();
	}

	@Test
	public void withoutUserTheLauncherOpensAboutWithLoginLanguageAndVersion() {
		Activity about = launch();
		assertEquals(View.VISIBLE, about.findViewById(R.id.login_button).getVisibility());
		assertEquals("English", ((Spinner) about.findViewById(R.id.language)).getSelectedItem());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		// Nothing in this class turns NFC on, so the latest toast is the NFC-unavailable message.
		assertEquals(about.getString(R.string.nfc_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutInternetTheStartToastSaysSo() {
		Context context = RuntimeEnvironment.getApplication();
		// A null active network makes the device look offline, and the toast then names both the
		// missing internet and the missing NFC.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		assertEquals(context.getString(R.string.internet_off_nfc_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenLanguageIsStoredAndScreensComeBackInIt() {
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		((Spinner) about.get().findViewById(R.id.language)).setSelection(1);
		// Idling the main looper lets the spinner deliver its selection callback, which stores the
		// index.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, SPAccess.getInstance(about.get()).readLanguageIndex());

		// A fresh launch reads the stored index 1, so resources resolve to German strings and the
		// spinner starts on Deutsch.
		Activity again = launch();
		assertEquals("de", again.getString(R.string.language));
		assertEquals("Deutsch", ((Spinner) again.findViewById(R.id.language)).getSelectedItem());
		assertEquals(again.getString(R.string.login), ((TextView) again.findViewById(R.id.login_button)).getText().toString());
	}
}
