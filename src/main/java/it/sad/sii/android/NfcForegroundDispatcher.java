package it.sad.sii.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;

/**
 * Utility class for initializing the NfcAdapter foreground dispatch.
 */
public final class NfcForegroundDispatcher
{
	/**
	 * This state is static, shared by all activities. disableForeground uses the adapter found by
	 * the last enableForeground.
	 */
	private static PendingIntent pendingIntent;
	private static NfcAdapter adapter;
	private static IntentFilter[] intentFilters;
	private static String techLists[][];
	
	/**
	 * Enables the foreground dispatcher for the passed activity, thus notifying
	 * the activity of any detected NFC tag interactions.
	 * @param activity
	 * 		The activity that must be notified of any detected NFC tag.
	 */
	public static void enableForeground(final Activity activity)
	{
		// The adapter is null on devices without NFC; then nothing is enabled.
		if ((adapter = NfcAdapter.getDefaultAdapter(activity)) != null)
		{
			// SINGLE_TOP delivers the tag to the running activity through onNewIntent instead of
			// starting a new instance.
			pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			intentFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
			// A tag matches if it supports every tech in any one inner array. With one tech each,
			// any of the four techs matches.
			techLists = new String[][] {
				new String[] { IsoDep.class.getName() },
				new String[] { MifareClassic.class.getName() },
				new String[] { NfcV.class.getName() },
				new String[] { NfcA.class.getName() }};
		}
		
		if (adapter != null)
		{
			adapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
		}
	}
	
	/**
	 * Disables the foreground dispatcher on the passed activity.
	 * @param activity
	 * 		The activity that must no longer be notified of detected NFC tags.
	 */
	public static void disableForeground(final Activity activity)
	{
		if (adapter != null)
		{
			adapter.disableForegroundDispatch(activity);
		}
	}
}
