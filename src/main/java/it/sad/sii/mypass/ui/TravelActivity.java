/*
 * Shows the details of one travel stored under a card number. The activity reads the card number
 * and travel index from its launching intent, looks both up through OAuthData, and closes at once
 * if either is missing. onCreate turns the travel into display strings in the language named by
 * the language string resource and writes them into the travel layout. It hides every section
 * whose value is empty or false, and lists the travel's trips as clickable rows with the highest
 * index first. A click listener on the cost-modifier info view opens a help text chosen by the
 * travel's modifier value.
 */
package it.sad.sii.mypass.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.Fare;
import it.sad.sii.mypass.model.Travel;
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.mypass.model.Via;

public class TravelActivity extends BaseActivity {

	private static final String LOG_TAG = TravelActivity.class.getName();
	
	public static final String EXTRA_TRAVEL_INDEX = "EXTRA_TRAVEL_INDEX";
	
	private static final String TAG_ALERT_DIALOG_OPEN = "ALERT_DIALOG_OPEN";
	
    /**
     * Card number from the EXTRA_CNUMBER intent extra; null makes onCreate finish without showing
     * anything.
     */
    String currentCnumber = null;
    /**
     * Index of the travel in the card's data; -1 is read when the extra is absent, and it also
     * makes onCreate finish.
     */
    int currentTravel = -1;	

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		currentCnumber = getIntent().getStringExtra("EXTRA_CNUMBER");		
		currentTravel = getIntent().getIntExtra(EXTRA_TRAVEL_INDEX, -1);

		// The checks short-circuit left to right, so getData is only called once hasData has
		// confirmed the card, and the later getTravel call is reached only for an index that
		// hasTravel accepted.
		if (currentCnumber == null || currentTravel == -1 || !(OAuthData.hasData(this,currentCnumber)) || !(OAuthData.getData(this, currentCnumber).hasTravel(currentTravel))) {
			this.finish();
			return;
		}
		
		// The count of trips stored directly under the card, used here only to number the title.
		int totalTrips = OAuthData.getData(this, currentCnumber).getNTrips();

		setContentView(R.layout.travel);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Travels are numbered after those trips: with 3 trips and travel index 0, the title ends
		// in " #4".
		actionBar.setTitle(getResources().getString(R.string.travel) + " #" + (totalTrips+currentTravel+1));
        ColorDrawable transparentColorDrawable = new ColorDrawable(getResources().getColor(R.color.transparentgreen));
        actionBar.setBackgroundDrawable(transparentColorDrawable);

		// This code decides every localized name below: "de" picks the German field, "it" the
		// Italian one, and any other value shows both as "Italian/German", e.g. "X" and "Y" give
		// "X/Y".
		String language = getResources().getString(R.string.language);
		
		Travel travel = OAuthData.getData(this, currentCnumber).getTravel(currentTravel);
		String from = language.equals("de") ? travel.getFromDE() : language.equals("it") ? travel.getFromIT() : travel.getFromIT()+"/"+travel.getFromDE();
		String fromTime = travel.getFromTimeAsString();

		// Destination and arrival time stay empty when the travel lacks them; the empty string is
		// what later hides their views.
		String to = "";
		String toTime = "";
		if (travel.hasTo()) {
			to = language.equals("de") ? travel.getToDE() : language.equals("it") ? travel.getToIT() : travel.getToIT()+"/"+travel.getToDE();
		}
		if (travel.hasToTime()) {
			toTime = travel.getToTimeAsString();
		}
		
		String via = "";
		if (travel.hasVia()) {
			// Each stop is appended with ", " after it, so stops A and B give "A, B, " before
			// trimming.
			for (Via currentVia : travel.getVia()) {
				if (language.equals("de")) {
					via += currentVia.getDe() + ", ";
				} else if (language.equals("it")) {
					via += currentVia.getIt() + ", ";
				} else {
					via += currentVia.getIt() + "/" + currentVia.getDe() + ", ";
				}
			}
			// Drops the final ", " separator; with no stops the string stays empty and the via
			// section is hidden.
			if (via.length() > 2)
				via = via.substring(0, via.length()-2);
		}
		
		boolean bicycle = travel.hasBicycle();
		boolean bicycle24 = travel.hasBicycle24();
		boolean dog = travel.hasDog();
		boolean oebbfare = travel.hasOebbFare();
		boolean nightliner = travel.isNightliner();
		boolean nightliner24 = travel.isNightliner24();
		boolean fixedfare = travel.hasFixedFare();
		// Zero hides the info view below; 1 and 2 each select a help text.
		int tripcostmodifier = travel.getTripCostModifier();
		
		// String.format uses the default locale with two decimal places, so 3.5 becomes "3.50 €",
		// or "3,50 €" where the locale uses a comma.
		String costs = String.format("%.2f", travel.getCosts()) + " €"; 
		String distance = String.format("%.2f", travel.getDistance()) + " km";
		
		String createTime = "";
		if (travel.hasCreateTime()) {
			createTime = travel.getCreateTimeAsString();
		}

		String fares = "";
		if (travel.hasFares()) {
			for (Fare currentFare : travel.getFares()) {
				// Null entries in the fare list are skipped rather than formatted.
				if (currentFare == null)
					continue;
				// Outside "de" and "it", a fare whose Italian and German names are equal is shown
				// once instead of as "name/name".
				String fare = language.equals("de") ? currentFare.getFareNameDE() : language.equals("it") ? currentFare.getFareNameIT() : currentFare.getFareNameIT().equals(currentFare.getFareNameDE()) ? currentFare.getFareNameIT() : currentFare.getFareNameIT()+"/"+currentFare.getFareNameDE();
				// A name already contained in the text built so far is not added again, so
				// repeated fares appear once; each kept name is followed by ",\n".
				if (!fares.contains(fare)) {
					fares += fare+",\n";
				}
			}
			// Removes the trailing ",\n" (two characters), leaving one fare per line with commas
			// between them.
			if (fares.length() > 1)
				fares = fares.substring(0, fares.length()-2); 
		}
		
		TextView tvFrom = (TextView) findViewById(R.id.from);
		TextView tvFromTime = (TextView) findViewById(R.id.from_time);
		TextView tvToTime = (TextView) findViewById(R.id.to_time);
		TextView tvTo = (TextView) findViewById(R.id.to);
		TextView tvVia = (TextView) findViewById(R.id.via);
		
		ImageView imgBicycle = (ImageView) findViewById(R.id.bicycle_image);
		TextView tvBicycle = (TextView) findViewById(R.id.bicycle_text);
		ImageView img24Bicycle = (ImageView) findViewById(R.id.bicycle24_image);
		TextView tv24Bicycle = (TextView) findViewById(R.id.bicycle24_text);
		ImageView imgDog = (ImageView) findViewById(R.id.dog_image);
		TextView tvDog = (TextView) findViewById(R.id.dog_text);
		ImageView imgOebbfare = (ImageView) findViewById(R.id.oebbfare_image);
		TextView tvOebbfare = (TextView) findViewById(R.id.oebbfare_text);
		ImageView imgNightliner = (ImageView) findViewById(R.id.nightliner_image);
		TextView tvNightliner = (TextView) findViewById(R.id.nightliner_text);
		ImageView img24Nightliner = (ImageView) findViewById(R.id.nightliner24_image);
		TextView tv24Nightliner = (TextView) findViewById(R.id.nightliner24_text);
		ImageView imgFixedfare = (ImageView) findViewById(R.id.fixedfare_image);
		TextView tvFixedfare = (TextView) findViewById(R.id.fixedfare_text);
		
		TextView tvCosts = (TextView) findViewById(R.id.costs);
		TextView tvDistance = (TextView) findViewById(R.id.distance);
		TextView tvFares = (TextView) findViewById(R.id.fare);
		
		TextView tvCreateTime = (TextView) findViewById(R.id.create_time);

		LinearLayout linlayout = (LinearLayout) findViewById(R.id.trips);
		TextView tvInfoTripCostModifier = (TextView) findViewById(R.id.tripcostmodifier_info);
		
		tvFrom.setText(from);
		tvFromTime.setText(fromTime);
		tvTo.setText(to);
		// The destination heading is hidden only when both destination and arrival time are
		// missing; either one keeps it visible.
		if ("".equals(toTime) && "".equals(to)) {
			View toTitleRelLayout = findViewById(R.id.to_title);
			toTitleRelLayout.setVisibility(View.GONE);
		}
		if ("".equals(toTime)) {
			tvToTime.setVisibility(View.GONE);
		} else {
			tvToTime.setText(toTime);
		}
		if ("".equals(to)) {
			tvTo.setVisibility(View.GONE);
		} else {
			tvTo.setText(to);
		}
		
		if ("".equals(via)) {
			View viaTitleRelLayout = findViewById(R.id.via_title);
			viaTitleRelLayout.setVisibility(View.GONE);
			tvVia.setVisibility(View.GONE);
		} else {
			tvVia.setText(via);
		}
		
		// The extras heading disappears when none of the seven flags is set; each flag below also
		// hides its own icon and label.
		if (!bicycle && !bicycle24 && !dog && !oebbfare && !nightliner && !nightliner24 && !fixedfare) {
			View extraTitleRelLayout = findViewById(R.id.extra_title);
			extraTitleRelLayout.setVisibility(View.GONE);			
		}
		
		if (!bicycle) {
			imgBicycle.setVisibility(View.GONE);
			tvBicycle.setVisibility(View.GONE);
		}
		
		if (!bicycle24) {
			img24Bicycle.setVisibility(View.GONE);
			tv24Bicycle.setVisibility(View.GONE);
		}
		
		if (!dog) {
			imgDog.setVisibility(View.GONE);
			tvDog.setVisibility(View.GONE);
		}
		
		if (!nightliner) {
			imgNightliner.setVisibility(View.GONE);
			tvNightliner.setVisibility(View.GONE);
		}
		
		if (!nightliner24) {
			img24Nightliner.setVisibility(View.GONE);
			tv24Nightliner.setVisibility(View.GONE);
		}
		
		if (!fixedfare) {
			imgFixedfare.setVisibility(View.GONE);
			tvFixedfare.setVisibility(View.GONE);
		}		
		
		if (!oebbfare) {
			imgOebbfare.setVisibility(View.GONE);
			tvOebbfare.setVisibility(View.GONE);
		}

		tvCosts.setText(costs);
		// Any nonzero value makes the info view visible and clickable, but only 1 and 2 lead to a
		// dialog in the listener.
		if (tripcostmodifier == 0) {
			tvInfoTripCostModifier.setVisibility(View.GONE);
		} else {
			tvInfoTripCostModifier.setVisibility(View.VISIBLE);
			tvInfoTripCostModifier.setOnClickListener(new TripCostModifierClickListener(tripcostmodifier));
		}
		tvDistance.setText(distance);
		if ("".equals(fares)) {
			View fareTitleRelLayout = findViewById(R.id.fare_title);
			fareTitleRelLayout.setVisibility(View.GONE);
			tvFares.setVisibility(View.GONE);
		} else {
			tvFares.setText(fares);
		}	

		if ("".equals(createTime)) {
			View createTimeTitleRelLayout = findViewById(R.id.create_time_title);
			createTimeTitleRelLayout.setVisibility(View.GONE);			
			tvCreateTime.setVisibility(View.GONE);
		} else {
			tvCreateTime.setText(createTime);
		}

		// Clears the trip container so it holds only the rows built in this pass.
		linlayout.removeAllViews();

		if (travel.hasTrips()) {
			// Trips are walked from the last index down to 0, so the highest-index trip appears on
			// top; a null trip is skipped, and it gets no divider.
			for (int i=travel.getNTrips()-1;i>=0;i--) {
				Trip trip = travel.getTrip(i);
				if (trip == null) continue;
				View divider = new View(this);
				// An empty view 8 pixels high separates consecutive rows.
				divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));
				linlayout.addView(divider);
	      		RelativeLayout tripview = (RelativeLayout) View.inflate(this, R.layout.listitem, null);

	    		TextView header1textview = (TextView) tripview.findViewById(R.id.listitem_header1);
	    		header1textview.setText(trip.getFromTimeAsString());
		
	    		String lfrom = language.equals("de") ? trip.getFromDE() : language.equals("it") ? trip.getFromIT() : trip.getFromIT() + "/" + trip.getFromDE();
	    		
	    		TextView line1textview = (TextView) tripview.findViewById(R.id.listitem_line1);
	    		line1textview.setText(lfrom);
		
	    		// The second header and line of the shared list item are hidden when the trip has
	    		// no arrival time or no destination.
	    		if (trip.hasToTime()) {
    				TextView header2textview = (TextView) tripview.findViewById(R.id.listitem_header2);
    				header2textview.setText(trip.getToTimeAsString());
        		} else {
        			View goneHeader2 = tripview.findViewById(R.id.listitem_header2); 
        			goneHeader2.setVisibility(View.GONE);
        		}
	    		
	    		if (trip.hasTo()) {
    				String lto = language.equals("de") ? trip.getToDE() : language.equals("it") ? trip.getToIT() : trip.getToIT()+"/"+trip.getToDE();
    				TextView line2textview = (TextView) tripview.findViewById(R.id.listitem_line2);
    				line2textview.setText(lto);	
        		} else {
        			View goneLine2 = tripview.findViewById(R.id.listitem_line2); 
        			goneLine2.setVisibility(View.GONE);
        		}
	    		
	    		tripview.setBackgroundResource(R.drawable.trip_selector);
	    		// The listener gets this activity and the trip's index i in the travel's list, not
	    		// the row's position on screen.
	    		tripview.setOnClickListener(new TravelTripClickListener(this,i));
	    		linlayout.addView(tripview);				
	    	}	    				
		} else {
			// With no trips, only the trips heading is hidden, because the container was already
			// emptied above.
			View tripTitleRelLayout = findViewById(R.id.trips_title);
			tripTitleRelLayout.setVisibility(View.GONE);			
		}
	}
	
	@Override
	public void refreshView() {
	}
	
	/**
	 * Keeps the travel's cost modifier so a click can pick the matching help text.
	 */
	public final class TripCostModifierClickListener implements View.OnClickListener {
		int costModifier;
		public TripCostModifierClickListener(int costModifier) {
			this.costModifier = costModifier;
		}
		@Override
		public final void onClick(View v) {
			// Values other than 1 and 2 do nothing on click.
			if (costModifier == 1) {
				showDialog(getResources().getString(R.string.trip_cost_modifier_dialog_title), getResources().getString(R.string.help_trip_cost_modifier_1), false);
			} else if (costModifier == 2) {
				showDialog(getResources().getString(R.string.trip_cost_modifier_dialog_title), getResources().getString(R.string.help_trip_cost_modifier_2), false);
			}
		}		
	}
    	
}
