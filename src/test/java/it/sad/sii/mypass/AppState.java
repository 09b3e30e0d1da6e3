/*
 * Writes static fields by reflection, by class and field name, so private singletons and flags can
 * be reset without changing the app classes. The flag goes back to false, the caches to null, and
 * the stub card leaves the field.
 */
package it.sad.sii.mypass;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader across tests, so the app's process-wide caches are emptied
 * before each test, as a new process would have them, and no card is in the field.
 */
public final class AppState {
	public static void reset() throws Exception {
		clear("it.sad.sii.mypass.utils.SPAccess", "instance", null);
		clear("it.sad.sii.mypass.utils.DBAccess", "instance", null);
		clear("it.sad.sii.mypass.utils.FileAccess", "instance", null);
		clear("it.sad.sii.mypass.NfcData", "nfcData", null);
		clear("it.sad.sii.mypass.NfcData", "initialized", false);
		clear("it.sad.sii.mypass.OAuthData", "oauthData", null);
		clear("it.sad.sii.mypass.OAuthData", "tempStorage", null);
		stubs.DesfireCard.inField(null);
	}

	/**
	 * The names are plain strings, so a rename fails only at run time with ClassNotFoundException
	 * or NoSuchFieldException. Setting with a null receiver works only for static fields.
	 */
	private static void clear(String type, String name, Object value) throws Exception {
		Field field = Class.forName(type).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
