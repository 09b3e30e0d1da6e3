/*
 * Checks the SDK level of the running device.
 */
package it.sad.sii.mypass.utils;

import android.os.Build;

/**
 * Tells which platform features the running Android version offers.
 */
public class Compatibility {

	/**
	 * The NFC reader API (IsoDep, foreground dispatch) came with Android 2.3.3, API 10.
	 */
	public static boolean isNfcSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * Foreground dispatch shares the API level of the NFC reader API, so the same check answers
	 * both questions.
	 */
	public static boolean isNfcForegroundDispatchSupported() {
		return isNfcSupported();
	}
}
