/*
 * Shows one validation chosen by intent extras: a cnumber, a validation index and optional trip
 * and travel indexes. Without trip or travel it reads NfcData's last validations. With a trip it
 * reads OAuthData, either a top-level trip or a trip inside the given travel. A missing extra or
 * an unknown index finishes the activity before any layout is set. The fields are then written
 * into the layout, node names are cut to the app language, and everything is greyed when
 * cancelled.
 */
package it.sad.sii.mypass.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.spasscards.Validation;

public class ValidationActivity extends BaseActivity {

	/**
	 * Public key for the validation index; the other extras are read by their literal names.
	 */
	public static final String EXTRA_VALIDATION_INDEX = "EXTRA_VALIDATION_INDEX";

	private static final String LOG_TAG = ValidationActivity.class.getName();

	private String currentCnumber;

	/**
	 * The index fields hold -1 when an extra is absent, the default passed to getIntExtra.
	 */
	private int currentValidation;

	private int currentTrip;

	private int currentTravel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentCnumber = getIntent().getStringExtra(
				"EXTRA_CNUMBER");
		currentValidation = getIntent().getIntExtra(EXTRA_VALIDATION_INDEX,
				-1);
		currentTrip = getIntent().getIntExtra("EXTRA_TRIP_INDEX",
				-1);
		currentTravel = getIntent().getIntExtra("EXTRA_TRAVEL_INDEX",
				-1);
		// Without a cnumber or a validation index there is nothing to show, so the screen closes.
		if (currentCnumber == null || currentValidation == -1) {
			finish();
			return;
		}
		// Trip and travel both absent selects the NFC source. Each check runs only if the previous
		// one passed, so a list of size 3 rejects index 3 before get is reached.
		if (currentTravel == -1 && currentTrip == -1) {
			if (!NfcData.hasData(this, currentCnumber)
					|| NfcData.getData(this, currentCnumber)
							.getLastValidations() == null
					|| NfcData.getData(this, currentCnumber)
							.getLastValidations().size() <= currentValidation
					|| NfcData.getData(this, currentCnumber)
							.getLastValidations().get(currentValidation) == null) {
				finish();
				return;
			}
		} else {
			if (!OAuthData.hasData(this, currentCnumber)) {
				finish();
				return;
			}
			// OAuth validations always sit inside a trip, so a travel index without a trip index
			// is rejected.
			if (currentTrip == -1) {
				finish();
				return;
			}
			// With a travel, the trip is looked up inside that travel; otherwise it is looked up
			// among the top-level trips.
			if (currentTravel != -1) {
				if (!OAuthData.getData(this, currentCnumber).hasTravel(
						currentTravel)
						|| !OAuthData.getData(this, currentCnumber)
								.getTravel(currentTravel).hasTrip(currentTrip)
						|| !OAuthData.getData(this, currentCnumber)
								.getTravel(currentTravel).getTrip(currentTrip)
								.hasValidation(currentValidation)) {
					finish();
					return;
				}
			} else {
				if (!OAuthData.getData(this, currentCnumber).hasTrip(
						currentTrip)
						|| !OAuthData.getData(this, currentCnumber)
								.getTrip(currentTrip)
								.hasValidation(currentValidation)) {
					finish();
					return;
				}
			}
		}
		setContentView(R.layout.validation);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.validation);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparentred)));
		// This language string decides how node names containing a slash are cut below.
		String language = getResources().getString(R.string.language);
		Validation val;
		// Same three-way choice as the checks above, so every lookup here has already been
		// validated.
		if (currentTravel != -1) {
			val = OAuthData.getData(this, currentCnumber).getTravel(currentTravel)
					.getTrip(currentTrip).getValidation(currentValidation);
		} else if (currentTrip != -1) {			
			val = OAuthData.getData(this, currentCnumber).getTrip(currentTrip)
					.getValidation(currentValidation);
		} else {			
			val = NfcData.getData(this, currentCnumber).getLastValidations()
					.get(currentValidation);
		}
		String validationtime = val.getTimestampAsString();
		String startnode = val.getStartNode();
		// A name with a slash not at its end is split at the first slash: de keeps the part after
		// it and it keeps the part before. For example, X/Y becomes Y or X, and other languages
		// keep the whole name.
		if (startnode != null && startnode.contains("/")
				&& !startnode.endsWith("/")) {
			if (language.equals("de")) {
				startnode = startnode.substring(startnode.indexOf('/') + 1);
			} else if (language.equals("it")) {
				startnode = startnode.substring(0, startnode.indexOf('/'));
			}
		}
		// Without a destination the end node stays empty, which hides the destination row further
		// down.
		String endnode = "";
		if (val.hasDestination()) {
			endnode = val.getDestinationNode();
			if (endnode != null && endnode.contains("/")
					&& !endnode.endsWith("/")) {
				if (language.equals("de")) {
					endnode = endnode.substring(endnode.indexOf('/') + 1);
				} else if (language.equals("it")) {
					endnode = endnode.substring(0, endnode.indexOf('/'));
				}
			}
		}
		boolean hasBike = val.hasBike;
		boolean hasDog = val.hasDog;
		boolean hasObbFare = val.hasObbFare;
		boolean isCancelled = val.isCancelled;
		String line = String.valueOf(val.line);
		// A run or carrier of zero counts as absent and becomes an empty string.
		String run = (val.run != 0 ? String.valueOf(val.run) : "");
		String carrier = (val.carrier != 0 ? String.valueOf(val.carrier) : "");
		TextView validationtime_tv = (TextView) findViewById(R.id.validationtime);
		TextView startnode_tv = (TextView) findViewById(R.id.from);
		TextView endnode_tv = (TextView) findViewById(R.id.to);
		ImageView bike_iv = (ImageView) findViewById(R.id.bicycle_image);
		TextView bike_tv = (TextView) findViewById(R.id.bicycle_text);
		ImageView dog_iv = (ImageView) findViewById(R.id.dog_image);
		TextView dog_tv = (TextView) findViewById(R.id.dog_text);
		ImageView obbfare_iv = (ImageView) findViewById(R.id.oebbfare_image);
		TextView obbfare_tv = (TextView) findViewById(R.id.oebbfare_text);
		TextView linerun_tv = (TextView) findViewById(R.id.linerun);
		TextView carrier_tv = (TextView) findViewById(R.id.carrier);
		validationtime_tv.setText(validationtime);
		startnode_tv.setText(startnode);
		if ("".equals(endnode)) {
			View titleView = findViewById(R.id.to_title);
			titleView.setVisibility(View.GONE);
			endnode_tv.setVisibility(View.GONE);
		} else {
			endnode_tv.setText(endnode);
		}
		// The extras heading hides only when all three extras are missing; each extra's icon and
		// text hide on their own.
		if (!hasBike && !hasDog && !hasObbFare) {
			View titleView = findViewById(R.id.extra_title);
			titleView.setVisibility(View.GONE);
		}
		if (!hasBike) {
			bike_iv.setVisibility(View.GONE);
			bike_tv.setVisibility(View.GONE);
		}
		if (!hasDog) {
			dog_iv.setVisibility(View.GONE);
			dog_tv.setVisibility(View.GONE);
		}
		if (!hasObbFare) {
			obbfare_iv.setVisibility(View.GONE);
			obbfare_tv.setVisibility(View.GONE);
		}
		// Without a run, the title switches to the line label, and a line equal to the line_train
		// string shows the train string instead. With a run, both show as line/run, for example
		// 12/3.
		if ("".equals(run)) {
			TextView linerun_title_tv = (TextView) findViewById(R.id.linerun_title);
			linerun_title_tv.setText(R.string.line);
			if (line.equals(getResources().getString(R.string.line_train))) {
				linerun_tv.setText(R.string.train);
			} else {
				linerun_tv.setText(line);
			}
		} else {
			linerun_tv.setText(line + "/" + run);
		}
		if ("".equals(carrier)) {
			View titleView = findViewById(R.id.carrier_title);
			titleView.setVisibility(View.GONE);
			carrier_tv.setVisibility(View.GONE);
		} else {
			carrier_tv.setText(carrier);
		}
		// A cancelled validation keeps its banner, greys every text and swaps the extra icons'
		// backgrounds for ic_action_not_accept. Otherwise the banner is hidden.
		if (!isCancelled) {
			View titleView = findViewById(R.id.cancelled_banner);
			titleView.setVisibility(View.GONE);
		} else {
			validationtime_tv.setTextColor(getResources()
					.getColor(R.color.lightgrey));
			startnode_tv.setTextColor(getResources().getColor(R.color.lightgrey));
			endnode_tv.setTextColor(getResources().getColor(R.color.lightgrey));
			bike_iv.setBackgroundResource(R.drawable.ic_action_not_accept);
			bike_tv.setTextColor(getResources().getColor(R.color.lightgrey));
			dog_iv.setBackgroundResource(R.drawable.ic_action_not_accept);
			dog_tv.setTextColor(getResources().getColor(R.color.lightgrey));
			obbfare_iv.setBackgroundResource(R.drawable.ic_action_not_accept);
			obbfare_tv.setTextColor(getResources().getColor(R.color.lightgrey));
			linerun_tv.setTextColor(getResources().getColor(R.color.lightgrey));
			carrier_tv.setTextColor(getResources().getColor(R.color.lightgrey));
		}
	}

	/**
	 * Nothing to redraw, since all content is set once in onCreate.
	 */
	@Override
	public void refreshView() {
	}

}
