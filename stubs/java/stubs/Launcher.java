package stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import it.sad.sii.mypass.ui.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Android host's launcher (not a test): opens StartActivity as a launcher tap
 * does (ACTION_MAIN, this run's empty app data) under Robolectric, after starting the
 * stand-ins, follows the screens it starts,
 * and prints what the screen shows.
 */
public class Launcher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Host.class, "launch"));
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(HostRunner.class)
	public static class Host {
		@Test
		public void launch() {
			WebService.start();
			CardAuthServer.start();
			// A home-screen launcher also names the activity's component and adds
			// FLAG_ACTIVITY_NEW_TASK; this intent has neither, as buildActivity is given the class
			// itself.
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
			Intent next;
			while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
				activity = Robolectric.buildActivity(classOf(next), next).setup().get();
			}
			System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
			print(activity.getWindow().getDecorView());
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> classOf(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		private static void print(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
				System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				String text = ((TextView) view).getText().toString();
				System.out.println(view instanceof android.widget.Button ? "[ " + text + " ]" : text);
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
