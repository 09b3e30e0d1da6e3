/*
 * Reports device capabilities as a three-valued State, and holds the server settings that Nfc
 * passes to its REST client when writing a card.
 */
package it.sad.sii.mypass.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
	
	public static final String SERVER_ADDRESS = "http://ws.transit.example:8080/";
	public static final String SERVER_USERNAME = "android_wp";
	public static final String SERVER_PASSWORD = "SERVER_PASSWORD_PLACEHOLDER";
	
	public enum State {ON, OFF, UNAVAILABLE}
	
	public static State checkInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A network that is still connecting already counts as ON, and this check never returns
		// UNAVAILABLE.
		return (info != null) && (info.isConnectedOrConnecting()) ? State.ON : State.OFF;
	}

	public static State checkNFC(Context context) {
		// Nfc.checkNFC is only reached when Compatibility reports NFC support, so unsupported
		// devices get UNAVAILABLE without touching the adapter.
		return Compatibility.isNfcSupported() ? Nfc.checkNFC(context) : State.UNAVAILABLE;
	}
}
