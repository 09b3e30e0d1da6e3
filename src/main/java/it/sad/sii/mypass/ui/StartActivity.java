/*
 * Start screen. On a fresh ACTION_MAIN launch it checks internet and NFC and shows one toast
 * naming what is off or unavailable. On each resume it calls redirectToCorrectActivity; when that
 * returns true, it clears the intent action. It then sets the start layout, hides two hint views
 * when NFC is unavailable and wires the no_data_2 view to a refresh listener.
 */
package it.sad.sii.mypass.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import it.sad.sii.mypass.R;
import it.sad.sii.mypass.utils.Connectivity;

public class StartActivity extends BaseActivity {
	
	private static final String LOG_TAG = StartActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		// The null check on savedInstanceState keeps the toast from repeating when the activity is
		// recreated.
		if(action!= null &&  action.equals(Intent.ACTION_MAIN) && savedInstanceState == null) {
			Connectivity.State internetState = Connectivity.checkInternet(this);
			Connectivity.State nfcState = Connectivity.checkNFC(this);
			// Both ON shows nothing. Example: internet ON and NFC OFF shows nfc_off. An internet
			// state other than ON or OFF matches no branch and shows no toast.
			if(internetState != Connectivity.State.ON || nfcState != Connectivity.State.ON) {
				if(internetState == Connectivity.State.OFF && nfcState == Connectivity.State.OFF) {
					Toast.makeText(this, getResources().getString(R.string.internet_off_nfc_off), 
							Toast.LENGTH_LONG).show();
				} else if(internetState == Connectivity.State.OFF && nfcState == Connectivity.State.UNAVAILABLE) {
					Toast.makeText(this, getResources().getString(R.string.internet_off_nfc_unavailable), 
							Toast.LENGTH_LONG).show();
				} else if(internetState == Connectivity.State.OFF && nfcState == Connectivity.State.ON) {
					Toast.makeText(this, getResources().getString(R.string.internet_off), 
							Toast.LENGTH_LONG).show();
				} else if(internetState == Connectivity.State.ON && nfcState == Connectivity.State.OFF) {
					Toast.makeText(this, getResources().getString(R.string.nfc_off), 
							Toast.LENGTH_LONG).show();
				} else if(internetState == Connectivity.State.ON && nfcState == Connectivity.State.UNAVAILABLE) {
					Toast.makeText(this, getResources().getString(R.string.nfc_unavailable), 
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}

	@Override
	public void onResume() {
		if(redirectToCorrectActivity()) {
			// Clears the action so later reads of it no longer see ACTION_MAIN.
			getIntent().setAction(null);
		}
		super.onResume();
		// The layout is set again on every resume, after the redirect check has run.
		setContentView(R.layout.start);
		// Without NFC hardware, two no-data views are hidden.
		if (Connectivity.checkNFC(this) == Connectivity.State.UNAVAILABLE) {
			findViewById(R.id.no_data_3).setVisibility(View.GONE);
			findViewById(R.id.no_data_4).setVisibility(View.GONE);
		}
		findViewById(R.id.no_data_2).setOnClickListener(new StartRefreshClickListener(this));
	}
	
	@Override
	public void refreshView() {
	}

}
