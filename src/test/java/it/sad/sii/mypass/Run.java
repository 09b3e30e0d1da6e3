/*
 * Test helpers that drive app screens through Robolectric, as the system and a person would, and
 * poll until background work lands. open records each screen with its ActivityController in
 * screens. Every lifecycle helper (leave, back, dispatch, background, recreate, comeBack) looks
 * its controller up there, so they only work on activities opened that way. waitUntil is the one
 * polling loop, and waitFor, started, startedForResult and dialog build on it. A result flow goes
 * startedForResult, then leave, then back; signIn and login chain these steps into a full sign-in.
 */
package it.sad.sii.mypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import it.sad.sii.oauth.SiiOAuthWebViewActivity;
import it.sad.sii.mypass.ui.StartActivity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.WebService;

/**
 * Drives the app as a person does, screen by screen, waiting for the background work that the
 * app hands to other threads.
 */
public final class Run {

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		// 1000 rounds with a 10 ms sleep give the ten seconds, plus whatever the idling itself
		// takes. Each round first drains the main looper, so callbacks posted from other threads
		// run before the condition is read.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked, so callers need no throws clause.
				throw new IllegalStateException(e);
			}
		}
		// Reached only when no round saw the condition; fail throws an AssertionError, so the test
		// stops here.
		fail("timed out");
	}

	/**
	 * Returns the first non-null value the supplier gives. The one-element array carries it out of
	 * the lambda, because a lambda cannot assign a local variable; a supplier that stays null ends
	 * in the timeout failure.
	 */
	public static <T> T waitFor(Supplier<T> value) {
		Object[] result = new Object[1];
		waitUntil(() -> (result[0] = value.get()) != null);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Lets the lifecycle helpers find the controller behind an activity. Weak keys let activities
	 * that are no longer used be collected. Activities built directly with
	 * Robolectric.buildActivity, such as the pages in signIn and RechargeTest.pay, are never put
	 * here, and screens.get on them returns null.
	 */
	private static final Map<Activity, ActivityController<?>> screens = new WeakHashMap<Activity, ActivityController<?>>();

	/** Opens a screen as the system does for the intent. */
	public static <A extends Activity> A open(Class<A> screen, Intent intent) {
		// setup takes the new activity through create, start and resume and makes it visible, so
		// it is in front when returned.
		ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.put(controller.get(), controller);
		return controller.get();
	}

	/** Opens the screen that the activity started last, as the system would. */
	public static <A extends Activity> A next(Activity from, Class<A> expected) {
		return open(expected, started(from, expected));
	}

	/** The intent with which the activity started the screen, once it has; earlier starts are passed over. */
	public static Intent started(Activity activity, Class<? extends Activity> screen) {
		return waitFor(() -> {
			// Each getNextStartedActivity call takes one intent off the shadow's queue, so a start
			// of another screen is consumed and dropped here; a later call never sees it.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			return intent != null && intent.getComponent().getClassName().equals(screen.getName()) ? intent : null;
		});
	}

	/** The screen that the activity started for a result, once it has. */
	public static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<? extends Activity> screen) {
		return waitFor(() -> {
			// Same consuming walk as in started, over the starts that asked for a result.
			ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			return request != null && request.intent.getComponent().getClassName().equals(screen.getName()) ? request : null;
		});
	}

	/** The activity goes to the background while the screen it started for a result is in front. */
	public static void leave(Activity activity) {
		// Pause, then stop, as the system does when another screen covers this one; comeBack
		// expects this stopped state.
		screens.get(activity).pause().stop();
	}

	/** The screen started for a result closes: the activity gets the result and comes back. */
	public static void back(Activity activity, Intent request, int resultCode, Intent result) {
		// receiveResult hands the result to the activity's onActivityResult for the matching
		// request; the activity is still stopped at that point, and comeBack then brings it to the
		// front.
		shadowOf(activity).receiveResult(request, resultCode, result);
		comeBack(activity);
	}

	/** The system hands the screen in front an intent, as it dispatches a tag to it. */
	public static void dispatch(Activity activity, Intent intent) {
		// onNewIntent is only delivered to a paused activity, hence pause, newIntent, resume.
		screens.get(activity).pause().newIntent(intent).resume();
	}

	/** The activity goes to the background, and the system keeps its saved state as a parcel. */
	public static void background(Activity activity) {
		android.os.Bundle state = new android.os.Bundle();
		// The order mirrors the system: state is saved after stop, into the fresh bundle.
		screens.get(activity).pause().stop().saveInstanceState(state);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		// Writing the bundle flattens every saved value, so state that cannot be parcelled fails
		// here, as it would on a device. The parcel is only recycled; nothing reads it back.
		parcel.writeBundle(state);
		parcel.recycle();
	}

	/** The screen is made anew, as when the device turns; returns the new screen. */
	public static <A extends Activity> A recreate(A activity) {
		@SuppressWarnings("unchecked")
		ActivityController<A> controller = (ActivityController<A>) screens.remove(activity);
		controller.recreate();
		screens.put(controller.get(), controller);
		return controller.get();
	}

	/** The activity comes back to the front. */
	public static void comeBack(Activity activity) {
		// Needs a stopped activity, as after leave or background; restart, start, resume is the
		// order the system uses to bring it back.
		screens.get(activity).restart().start().resume();
	}

	/** The dialog that the activity shows now. */
	public static DialogFragment dialog(FragmentActivity activity) {
		// Polls until a fragment tagged "dialog" is present; the cast assumes whatever carries
		// that tag is a DialogFragment.
		return waitFor(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	/**
	 * Goes through the operator's login page after the app opened it: the person types the
	 * credentials; the page's callback goes to the login screen's own WebViewClient, and its
	 * result back to the activity that asked for it. Returns that activity's result code.
	 */
	public static int signIn(Activity activity, String user, String password) {
		// The app must already have started the login page for a result; waiting here also
		// consumes that start.
		ShadowActivity.IntentForResult request = startedForResult(activity, SiiOAuthWebViewActivity.class);
		// The asking activity goes to the background before the page is built, as it would under a
		// real login page.
		leave(activity);
		SiiOAuthWebViewActivity page = Robolectric.buildActivity(SiiOAuthWebViewActivity.class, request.intent).setup().get();
		// The page's WebView is taken as the first child of its content view.
		WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The web service gives the callback URL for accepted credentials and null for refused
		// ones. With null no callback reaches the page; it is finished, so it returns whatever
		// result it had set.
		String callback = WebService.signIn(request.intent.getDataString(), user, password);
		if (callback != null) {
			// Handing the callback to the page's WebViewClient lets the page read it and set its
			// own result, which is then forwarded below.
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
		} else {
			page.finish();
		}
		// Read the same way in both branches, so a refused password yields the page's own code;
		// LoginTest expects RESULT_CANCELED there.
		int code = shadowOf(page).getResultCode();
		back(activity, request.intent, code, shadowOf(page).getResultIntent());
		return code;
	}

	/** Signs the user in from a fresh start, as a first-time user does; returns the start screen. */
	public static StartActivity login(String user, String password) {
		// With no user stored, the start screen sends the user on to the about screen, whose login
		// button opens the login page.
		Activity launched = open(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity about = next(launched, it.sad.sii.mypass.ui.AboutActivity.class);
		about.findViewById(R.id.login_button).performClick();
		assertEquals(Activity.RESULT_OK, signIn(about, user, password));
		// After a successful sign-in, the about screen starts the start screen again; next waits
		// for that start.
		StartActivity start = next(about, StartActivity.class);
		assertNotNull(start);
		return start;
	}
}
