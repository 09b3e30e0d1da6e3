/*
 * Shows the details of one trip, which is either stored directly under a card number or held
 * inside one of that card's travels. The activity reads the card number, travel index and trip
 * index from its launching intent. onCreate closes the activity when the card has no data, or when
 * the trip index exists neither at top level nor in the given travel. Otherwise it fills the trip
 * layout with localized stops, times, extras, transport type, line, carrier and creation time,
 * hides empty sections, and lists the trip's validations with the highest index first. Banners and
 * grey text then mark cancelled trips, and the incomplete banner stays visible only on a
 * standalone trip that is not cancelled.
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
import it.sad.sii.mypass.model.Trip;
import it.sad.sii.spasscards.Validation;

public class TripActivity extends BaseActivity {

	private static final String LOG_TAG = TripActivity.class.getName();
	
	public static final String EXTRA_TRIP_INDEX = "EXTRA_TRIP_INDEX";

    /**
     * Card number, travel index and trip index from the intent; a travel index of -1 marks a
     * standalone trip.
     */
    String currentCnumber;
    int currentTravel;
	int currentTrip;

	@SuppressWarnings("deprecation")
	@Override  
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		currentCnumber = getIntent().getStringExtra("EXTRA_CNUMBER");		
		currentTravel = getIntent().getIntExtra("EXTRA_TRAVEL_INDEX", -1);
		currentTrip = getIntent().getIntExtra(EXTRA_TRIP_INDEX, -1);
		
	    // A missing card number or trip index, or no stored data for the card, ends the activity
	    // before any index is used.
	    if (currentCnumber == null || currentTrip == -1 || !(OAuthData.hasData(this,currentCnumber))) {
			this.finish();
			return;
		}
	    
	    // Finishes only when both lookups fail: the index is not a top-level trip, and either the
	    // travel is unknown or that travel lacks the trip. When the top-level check succeeds, the
	    // travel checks are not evaluated.
	    if (!(OAuthData.getData(this, currentCnumber).hasTrip(currentTrip)) &&
	    		(!(OAuthData.getData(this, currentCnumber).hasTravel(currentTravel)) || 
	    		 !(OAuthData.getData(this, currentCnumber).getTravel(currentTravel).hasTrip(currentTrip)))) {
	    	finish();
	    	return;
	    }

		setContentView(R.layout.trip);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// A standalone trip is titled as a numbered travel, so trip index 2 gives " #3"; a trip
		// inside a travel gets the plain trip title.
		if (currentTravel == -1) {
			actionBar.setTitle(getResources().getString(R.string.travel) + " #" + (currentTrip+1));
		} else {
			actionBar.setTitle(R.string.trip);
		}
        ColorDrawable transparentColorDrawable = new ColorDrawable(getResources().getColor(R.color.transparentorange));
        actionBar.setBackgroundDrawable(transparentColorDrawable);

		String language = getResources().getString(R.string.language);
		
		Trip trip;
		// When a travel index was given, the trip is read from that travel; otherwise it comes
		// from the top-level list.
		if (currentTravel != -1) {
			trip = OAuthData.getData(this, currentCnumber).getTravel(currentTravel).getTrip(currentTrip);
		} else {
			trip = OAuthData.getData(this, currentCnumber).getTrip(currentTrip);
		}
		
		// "de" and "it" pick one language's name; any other language code shows "Italian/German".
		String from = language.equals("de") ? trip.getFromDE() : language.equals("it") ? trip.getFromIT() : trip.getFromIT()+"/"+trip.getFromDE();
		String fromTime = trip.getFromTimeAsString();
		
		String to = "";
		String toTime = "";
		if (trip.hasTo()) {
			to = language.equals("de") ? trip.getToDE() : language.equals("it") ? trip.getToIT() : trip.getToIT()+"/"+trip.getToDE();
		}
		if (trip.hasToTime()) {
			toTime = trip.getToTimeAsString();
		}
		
		boolean bicycle = trip.hasBicycle();
		boolean dog = trip.hasDog();
		boolean oebbfare = trip.hasOebbFare();
		boolean fixedfare = trip.hasFixedFare();
		boolean cancelled = trip.isCancelled();
		boolean abroad = trip.isAbroad();
		boolean nightliner = trip.isNightliner();
		String line = "";
		if (trip.getLine() != 0) {
			line = String.valueOf(trip.getLine());
		}
		String carrier = trip.getCarrier();
		
		String transport_type = "";
		
		// Codes 1 and 4 both map to the train label. Any code outside 1 to 8 gives an empty label,
		// and the transport type view is still shown with it.
		switch (trip.getTransportType()) {
			case 1:
				transport_type = getResources().getString(R.string.transport_train);
				break;
			case 2:
				transport_type = getResources().getString(R.string.transport_bus_urban);
				break;
			case 3:
				transport_type = getResources().getString(R.string.transport_cablecar);
				break;
			case 4:
				transport_type = getResources().getString(R.string.transport_train);
				break;
			case 5:
				transport_type = getResources().getString(R.string.transport_bus_mixed);
				break;
			case 6:
				transport_type = getResources().getString(R.string.transport_bus_rural);
				break;
			case 7:
				transport_type = getResources().getString(R.string.transport_funicular);
				break;
			case 8:
				transport_type = getResources().getString(R.string.transport_train_narrow);
				break;
			default:
				transport_type = "";
				break;
		}
		
		String createTime = "";
		if (trip.hasCreateTime()) {
			createTime = trip.getCreateTimeAsString();
		}

		TextView tvFrom = (TextView) findViewById(R.id.from);
		TextView tvFromTime = (TextView) findViewById(R.id.from_time);
		TextView tvTo = (TextView) findViewById(R.id.to);
		TextView tvToTime = (TextView) findViewById(R.id.to_time);
		
		ImageView imgBicycle = (ImageView) findViewById(R.id.bicycle_image);
		TextView tvBicycle = (TextView) findViewById(R.id.bicycle_text);
		ImageView imgDog = (ImageView) findViewById(R.id.dog_image);
		TextView tvDog = (TextView) findViewById(R.id.dog_text);
		ImageView imgOebbfare = (ImageView) findViewById(R.id.oebbfare_image);
		TextView tvOebbfare = (TextView) findViewById(R.id.oebbfare_text);
		ImageView imgFixedfare = (ImageView) findViewById(R.id.fixedfare_image);
		TextView tvFixedfare = (TextView) findViewById(R.id.fixedfare_text);
		ImageView imgNightliner = (ImageView) findViewById(R.id.nightliner_image);
		TextView tvNightliner = (TextView) findViewById(R.id.nightliner_text);
		ImageView imgAbroad = (ImageView) findViewById(R.id.abroad_image);
		TextView tvAbroad = (TextView) findViewById(R.id.abroad_text);
		
		TextView tvTransportType = (TextView) findViewById(R.id.transporttype);
		TextView tvLine = (TextView) findViewById(R.id.line);
		TextView tvCarrier = (TextView) findViewById(R.id.carrier);
		
		TextView tvCreateTime = (TextView) findViewById(R.id.create_time);
		
		LinearLayout linlayout = (LinearLayout) findViewById(R.id.validations);		
						
		tvFrom.setText(from);
		tvFromTime.setText(fromTime);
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
				
		// The destination heading is hidden only when both destination and arrival time are
		// missing.
		if ("".equals(toTime) && "".equals(to)) {
			View toTitleRelLayout = findViewById(R.id.to_title);
			toTitleRelLayout.setVisibility(View.GONE);
		}		

		// The extras heading is hidden only when all six flags are false.
		if (!bicycle && !dog && !oebbfare && !abroad && !nightliner && !fixedfare) {
			View extraTitleRelLayout = findViewById(R.id.extra_title);
			extraTitleRelLayout.setVisibility(View.GONE);			
		}

		if (!bicycle) {
			imgBicycle.setVisibility(View.GONE);
			tvBicycle.setVisibility(View.GONE);
		}
		if (!dog) {
			imgDog.setVisibility(View.GONE);
			tvDog.setVisibility(View.GONE);
		}
		if (!nightliner) {
			imgNightliner.setVisibility(View.GONE);
			tvNightliner.setVisibility(View.GONE);
		}
		if (!abroad) {
			imgAbroad.setVisibility(View.GONE);
			tvAbroad.setVisibility(View.GONE);
		}
		if (!oebbfare) {
			imgOebbfare.setVisibility(View.GONE);
			tvOebbfare.setVisibility(View.GONE);
		}
		if (!fixedfare) {
			imgFixedfare.setVisibility(View.GONE);
			tvFixedfare.setVisibility(View.GONE);
		}

		tvTransportType.setText(transport_type);
		// An empty line or carrier hides both its heading and its value.
		if ("".equals(line)) {
			View lineTitleRelLayout = findViewById(R.id.line_title);
			lineTitleRelLayout.setVisibility(View.GONE);			
			tvLine.setVisibility(View.GONE);
		} else {
			tvLine.setText(line);
		}
		
		if ("".equals(carrier)) {
			View carrierTitleRelLayout = findViewById(R.id.carrier_title);
			carrierTitleRelLayout.setVisibility(View.GONE);			
			tvCarrier.setVisibility(View.GONE);
		} else {
			tvCarrier.setText(carrier);
		}

		if ("".equals(createTime)) {
			View createTimeTitleRelLayout = findViewById(R.id.create_time_title);
			createTimeTitleRelLayout.setVisibility(View.GONE);
			tvCreateTime.setVisibility(View.GONE);
		} else {
			tvCreateTime.setText(createTime);
		}
		
		// Clears the validation container so it holds only the rows built in this pass.
		linlayout.removeAllViews();

		if (trip.hasValidations()) {
			// Validations are listed from the last index to the first, so the highest index
			// appears on top; each row is preceded by an 8-pixel divider.
			for (int i = trip.getValidations().size()-1; i >= 0; i--) {
				Validation currentvalidation = trip.getValidation(i);
				
				View divider = new View(this);
				divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));
				linlayout.addView(divider);
	      		RelativeLayout valview = (RelativeLayout) View.inflate(this, R.layout.listitem, null);
	      		
	      	    TextView header1 = (TextView) valview.findViewById(R.id.listitem_header1);
	      	    header1.setText(currentvalidation.getTimestampAsString());

		      	// a name of the form "it/de" is cut down to the part of the current language
		      	String stationname = currentvalidation.getStartNode();
		      	if (stationname != null) {
					// A name ending in "/" is left whole, since the German part would otherwise be
					// empty. For "A/B", Italian shows "A", German shows "B", and any other
					// language keeps "A/B".
					if (stationname.contains("/") && !stationname.endsWith("/")) {
						if (language.equals("it")) {
							stationname = stationname.substring(0,stationname.indexOf('/'));
						} else if (language.equals("de")) {
							stationname = stationname.substring(stationname.indexOf('/') + 1);
						}
					}
		      	}
	      		
	      	    TextView line1 = (TextView) valview.findViewById(R.id.listitem_line1);
	      	    line1.setText(stationname);
		      	    
    			// Validation rows use only the first header and line of the shared list item; the
    			// second pair is hidden.
    			View goneHeader2 = valview.findViewById(R.id.listitem_header2); 
    			goneHeader2.setVisibility(View.GONE);
    			View goneLine2 = valview.findViewById(R.id.listitem_line2); 
    			goneLine2.setVisibility(View.GONE);
		      	    
    			valview.setBackgroundResource(R.drawable.validation_selector);
    			// The listener gets this activity and the validation's index i in the trip's list.
    			valview.setOnClickListener(new TripValidationClickListener(this,i));
    			linlayout.addView(valview);   		      
			}
		} else {
			// With no validations, only the validations heading is hidden.
			View validationsTitleRelLayout = findViewById(R.id.validations_title);
			validationsTitleRelLayout.setVisibility(View.GONE);			
		}
		
		// One banner is hidden here. A trip that is not cancelled loses the cancelled banner, and
		// a cancelled trip loses the incomplete banner and has its texts greyed.
		if (!cancelled) {
			View banner = findViewById(R.id.cancelled_banner);
			banner.setVisibility(View.GONE);
		} else {
			View banner = findViewById(R.id.incomplete_banner);
			banner.setVisibility(View.GONE);

			tvFrom.setTextColor(getResources().getColor(R.color.lightgrey));
			tvFromTime.setTextColor(getResources().getColor(R.color.lightgrey));
			tvTo.setTextColor(getResources().getColor(R.color.lightgrey));
			tvToTime.setTextColor(getResources().getColor(R.color.lightgrey));
			// Only the icon background is swapped for the not-accept drawable, so icons already
			// hidden above stay hidden.
			imgBicycle.setBackgroundResource(R.drawable.ic_action_not_accept);
			tvBicycle.setTextColor(getResources().getColor(R.color.lightgrey));
			imgDog.setBackgroundResource(R.drawable.ic_action_not_accept);
			tvDog.setTextColor(getResources().getColor(R.color.lightgrey));
			imgOebbfare.setBackgroundResource(R.drawable.ic_action_not_accept);
			tvOebbfare.setTextColor(getResources().getColor(R.color.lightgrey));
			imgNightliner.setBackgroundResource(R.drawable.ic_action_not_accept);
			tvNightliner.setTextColor(getResources().getColor(R.color.lightgrey));
			imgAbroad.setBackgroundResource(R.drawable.ic_action_not_accept);
			tvAbroad.setTextColor(getResources().getColor(R.color.lightgrey));
			imgFixedfare.setBackgroundResource(R.drawable.ic_action_not_accept);
			tvFixedfare.setTextColor(getResources().getColor(R.color.lightgrey));
			tvTransportType.setTextColor(getResources().getColor(R.color.lightgrey));
			tvLine.setTextColor(getResources().getColor(R.color.lightgrey));
			tvCarrier.setTextColor(getResources().getColor(R.color.lightgrey));
		}		
		
		// Trips inside a travel never show the incomplete banner, so it remains only on a
		// standalone trip that is not cancelled.
		if (currentTravel != -1) {
			View banner = findViewById(R.id.incomplete_banner);
			banner.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void refreshView() {
	}

}
