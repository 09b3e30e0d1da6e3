/*
 * Base screen that links the OAuth request callbacks inherited from the superclass to local
 * storage (DBAccess, OAuthData, SPAccess), NFC card reads and a recharge flow that goes through a
 * payment screen. Each user action creates one request id with newRequest, and several server
 * calls can be issued under that id, each success chaining the next. tryCompleteRequest and
 * tryCompleteWithError call removeRequest for every finished call, and onRequestFinished runs only
 * once removeRequest reports the id complete; it then commits or rolls back OAuthData temporary
 * storage and redirects. Recharge fields are kept in the instance state so they survive leaving
 * for the payment screen, and onPostResume uses them to finish the pending recharge request.
 */
package it.sad.sii.mypass.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import it.sad.sii.android.NfcForegroundDispatcher;
import it.sad.sii.mypass.NfcData;
import it.sad.sii.mypass.OAuthData;
import it.sad.sii.mypass.R;
import it.sad.sii.mypass.model.CanRecharge;
import it.sad.sii.mypass.model.RechargeResult;
import it.sad.sii.mypass.model.SuedtirolPassOAuth;
import it.sad.sii.mypass.model.UpdateInfo;
import it.sad.sii.mypass.model.User;
import it.sad.sii.mypass.utils.Compatibility;
import it.sad.sii.mypass.utils.Connectivity;
import it.sad.sii.mypass.utils.Connectivity.State;
import it.sad.sii.mypass.utils.DBAccess;
import it.sad.sii.mypass.utils.Nfc;
import it.sad.sii.mypass.utils.Parsing;
import it.sad.sii.mypass.utils.SPAccess;
import it.sad.sii.oauth.SiiOAuthActivity;
import it.sad.sii.spasscards.SuedtirolPass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

/**
 * Subclasses supply refreshView, which switchToActivity calls instead of restarting when the
 * target is the running class. The class receives language preference changes as a
 * SharedPreferences listener and parsed NFC cards through onNfcResult.
 */
public abstract class BaseActivity extends SiiOAuthActivity implements SharedPreferences.OnSharedPreferenceChangeListener, NfcData.NfcCallback {
	
	/**
	 * Read by onCreateOptionsMenu to enable the refresh, users and about items; set to true in
	 * onCreate, and visible to subclasses so they can change it.
	 */
	protected boolean menuButtonsEnabled;
	/**
	 * In seconds; onResume compares the last update check with now minus this value, so a card is
	 * checked again only after 600 seconds.
	 */
	private static final int INTERVAL_CHECK_IS_UP_TO_DATE = 10 * 60; // 10 minutes
	/**
	 * Request code for the payment screen; onActivityResult reacts only to this code.
	 */
	static final int BRAINTREE_REQUEST_CODE = 1000;
	
	/**
	 * Bundle keys; each one pairs a field written in onSaveInstanceState with the same field read
	 * back in onCreate.
	 */
	private static final String RECHARGE_MIN = "RECHARGE_MIN";
	private static final String RECHARGE_MAX = "RECHARGE_MAX";
	private static final String RECHARGE_AMOUNT = "RECHARGE_AMOUNT";
	private static final String RECHARGE_CNUMBER = "RECHARGE_CNUMBER";
	private static final String RECHARGE_CONTRACTNUMBER = "RECHARGE_CONTRACTNUMBER";
	private static final String RECHARGE_REQUESTID = "RECHARGE_REQUESTID";
	private static final String RECHARGE_NONCE = "RECHARGE_NONCE";
	private static final String RETURNED_FROM_RECHARGE =  "RETURNED_FROM_RECHARGE";	
	
	/**
	 * Can be null after the activity is recreated, so dismissProgressDialogCard falls back to
	 * finding the fragment by its tag.
	 */
	private WaitDialogFragment waitDialogCard;
	/**
	 * Chooses what the GET_ALL_CARDS_OVERVIEW success chains for each card: getKeys when true,
	 * getSingleCardDetails when false. refresh() clears it and retrieveKeys() sets it.
	 */
	private boolean retrieveKeys;
	
	/**
	 * Stays null until the options menu has been created, so every use checks for null first.
	 */
	private MenuItem menuItemRefresh;
	
	/**
	 * Gap between the amounts offered in the recharge dialog; a minimum of 10 and a maximum of 50
	 * gives 10, 20, 30, 40 and 50.
	 */
	static final int RECHARGE_AMOUNT_STEPS = 10;
	/**
	 * Range from the last GET_CAN_RECHARGE answer, used when the GET_BRAINTREE_TOKEN answer
	 * arrives to build the amount list.
	 */
	private double rechargeMin;
	private double rechargeMax;
	/**
	 * Package-visible. Within this class these values are only saved, restored and read by
	 * onPostResume to send GET_RECHARGE_RESULT.
	 */
	double rechargeAmount;
	String rechargeCnumber;
	String rechargeContractNumber;
	UUID rechargeRequestId;
	/**
	 * Payment nonce from the payment screen; null or empty means the payment was not completed.
	 * onPostResume resets it to an empty string.
	 */
	private String rechargeNonce;
	/**
	 * Set whenever the payment screen returns and cleared by onPostResume, so the recharge result
	 * is handled only once per return.
	 */
	private boolean returnedFromRecharge;

	
	 private static final String LOG_TAG = BaseActivity.class.getName();
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		 super.onActivityResult(requestCode, resultCode, data);
		 
		 switch(requestCode) {
		 	case BRAINTREE_REQUEST_CODE: 
		        // Set before the result code is checked, so a cancelled payment still reaches
		        // onPostResume and completes the pending request with the aborted message.
		        returnedFromRecharge = true;
		 		if (resultCode == Activity.RESULT_OK) {
		            rechargeNonce = data.getStringExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
			 		
		 			Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
			 		Log.d(LOG_TAG, "rechargeNonce=" + rechargeNonce);
		        }
		 		break;
		 		
		 	default:
		 		break;
		 }
	 }
	
	@Override
	protected void onAuthenticateAborted() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		// The redirect flag is false, so the dialog gets an EmptyDialogListener rather than
		// navigating on dismissal.
		showMessageToUser(Request.AUTHENTICATE, null, getResources().getString(R.string.login_aborted), 
				/*error*/true, /*redirect*/false);
	}

	@Override
	protected void onAuthenticateError(String errorMessage) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		// render HTML entities of the error message
		String message = String.format(getResources().getString(R.string.login_error), Html.fromHtml(errorMessage));
		showMessageToUser(Request.AUTHENTICATE, null, message, /*error*/true, /*redirect*/false);
	}

	@Override
	protected void onAuthenticateSuccess(String token, String tokenSecret, DateTime expire) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// The expiry is stored with the token because later steps (refresh, recharge,
		// loadMoreTravels) skip or reject users whose expiry has passed.
		User user = new User();
		user.setToken(token);
		user.setSecret(tokenSecret);
		user.setExpire(expire);
		DBAccess.getInstance(this).insertUser(user);

        // When the inserted user is the only one stored, this was the first login, so
        // StartActivity opens on a cleared task. Otherwise a yes/no dialog with a
        // RefreshDialogListener is shown.
        if (DBAccess.getInstance(this).getUsers().size() == 1) {
            Intent intent = new Intent(this,StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            YesNoMaybeDialogFragment newFragment = new YesNoMaybeDialogFragment();
            Bundle args = new Bundle();
            args.putString("MESSAGE", getResources().getString(R.string.authentication_successful));
            args.putInt("POSITIVE_BUTTON", R.string.yes);
            args.putInt("NEGATIVE_BUTTON", R.string.no);
            newFragment.setArguments(args);
            newFragment.setListener(new RefreshDialogListener(this));
            newFragment.show(getSupportFragmentManager(), "dialog");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// Runs before super.onCreate so the application resources already use the chosen locale
		// when the superclass and subclasses load strings and layouts.
		setLanguage(); 
		super.onCreate(savedInstanceState);
		
		// Restores the recharge state after recreation, for example if the activity was destroyed
		// while the payment screen was showing, so onPostResume can still finish the request.
		if (savedInstanceState != null) {
			rechargeMin = savedInstanceState.getDouble(RECHARGE_MIN);
			rechargeMax = savedInstanceState.getDouble(RECHARGE_MAX);
			rechargeAmount = savedInstanceState.getDouble(RECHARGE_AMOUNT);
			rechargeCnumber = savedInstanceState.getString(RECHARGE_CNUMBER);
			rechargeContractNumber = savedInstanceState.getString(RECHARGE_CONTRACTNUMBER);
			rechargeRequestId = (UUID)savedInstanceState.getSerializable(RECHARGE_REQUESTID);
			returnedFromRecharge = savedInstanceState.getBoolean(RETURNED_FROM_RECHARGE);
			rechargeNonce = savedInstanceState.getString(RECHARGE_NONCE);
		}
		
		// The theme must provide a support action bar; otherwise getSupportActionBar returns null
		// and the calls below fail.
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setHomeButtonEnabled(false);	
		
		menuButtonsEnabled = true;
		
		// Needed for onSharedPreferenceChanged, which recreates the screen when the language
		// preference changes.
		SPAccess.getInstance(this).registerSPListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		getMenuInflater().inflate(R.menu.base, menu);
		menuItemRefresh = menu.findItem(R.id.refresh);
		
		if (menuItemRefresh != null) {
			// The refresh icon marks server data that GET_UPDATE_INFO reported as new;
			// supportInvalidateOptionsMenu calls make this method run again to swap the icon.
			if (SPAccess.getInstance(this).areUpdatedServerDataAvailable()) {
				menuItemRefresh.setIcon(R.drawable.ic_action_refresh_new_content);
			} else {
				menuItemRefresh.setIcon(R.drawable.ic_action_refresh);
			}
			
			menuItemRefresh.setEnabled(menuButtonsEnabled);
		}
		
		MenuItem users = menu.findItem(R.id.users);
		users.setEnabled(menuButtonsEnabled);
		MenuItem about = menu.findItem(R.id.about);
		about.setEnabled(menuButtonsEnabled);
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
	    super.onNewIntent(intent);
	    // A reused activity gets the new NFC intent here before onResume, and onResume reads
	    // getIntent(), so the new intent must replace the old one.
	    setIntent(intent);
	}
	
	@Override
	public void onNfcResult(SuedtirolPass card) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// Closes the progress dialog that handleNfc opened before the asynchronous card parse.
		dismissProgressDialogCard();
		
		// A null card means the parse failed. The dialog then offers a key download through
		// RetrieveKeysDialogListener.
		if (card != null) {
			// data has been stored in static method of NfcData
            Intent intent = new Intent(this,SelectCardActivity.class);
            // Opens the card selection on a cleared task, then redirectToCorrectActivity decides
            // on its own about a further switch.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
			redirectToCorrectActivity();
        } else {
			YesNoMaybeDialogFragment newFragment = new YesNoMaybeDialogFragment();
			Bundle args = new Bundle();
			args.putInt("MESSAGE", R.string.wrong_card_credentials);
			args.putInt("POSITIVE_BUTTON", R.string.retrieve_keys);
			args.putInt("NEGATIVE_BUTTON", R.string.cancel);
			newFragment.setArguments(args);
			newFragment.setListener(new RetrieveKeysDialogListener(this));
			newFragment.show(getSupportFragmentManager(), "dialog");
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		boolean result = true;
		switch (item.getItemId()) {
		// Home finishes the screen; onCreate disables the home button, so this only runs if a
		// subclass enables it.
		case android.R.id.home:
			finish();
			break;
		case R.id.refresh:
			refresh();
			break;
		case R.id.users:
			Intent userIntent = new Intent(this,UsersActivity.class);
			startActivity(userIntent);
			break;
		case R.id.about:
			Intent aboutIntent = new Intent(this,AboutActivity.class);
			startActivity(aboutIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	public void onPause() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		super.onPause();
		// Foreground dispatch is switched off here and back on in onResume, so it is active only
		// while the activity is in the foreground.
		if (Compatibility.isNfcForegroundDispatchSupported()) {
			Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
			NfcForegroundDispatcher.disableForeground(this); 
		}
    }
	
	@Override
	public void onPostResume() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		super.onPostResume();
		
        // The nonce decides the outcome. With a nonce, GET_RECHARGE_RESULT is sent under the same
        // rechargeRequestId, so the request opened by recharge() continues. Without one, that
        // request is completed with the aborted message.
        if (returnedFromRecharge) {
 			if (rechargeNonce != null && !rechargeNonce.equals("")) {
        		// The stored user that owns the card being recharged supplies the OAuth token and
        		// secret for the call.
        		User user = DBAccess.getInstance(this).getUserForCnumber(rechargeCnumber);
				super.getRechargeResult(rechargeRequestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
        				rechargeCnumber, rechargeContractNumber, rechargeNonce, rechargeAmount);
 			} else {
 				completeRequest(rechargeRequestId, getResources().getString(R.string.recharge_aborted));
 			}
        }
 		
		// Both are reset on every resume, so a later resume cannot resend the payment.
		returnedFromRecharge = false;
		rechargeNonce = "";
	}
	
	@Override
	public void onRequestError(UUID requestId, String response, String errorMessage, Request request) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// Picks the error template by request type. GET_UPDATE_INFO errors complete with an empty
		// message, and onRequestFinished shows nothing for an empty message, so background update
		// checks fail silently.
		switch (request) {
		case GET_CAN_RECHARGE:
		case GET_BRAINTREE_TOKEN:
			// render HTML entities of the error message
			tryCompleteWithError(requestId, String.format(getResources().getString(R.string.response_error_recharge), Html.fromHtml(errorMessage)));
			break;
		case GET_RECHARGE_RESULT:
			String result = "";
			
			// A failed recharge can still return a body holding a localized error, chosen with the
			// app's language string.
			if (response != null) {
				RechargeResult rechargeResult = Parsing.parseRechargeResult(response);
				if (rechargeResult != null) {
					result = rechargeResult.getErrorMsg(getResources().getString(R.string.language));
				}
			}
			
			// Falls back to the transport error when the body is missing, does not parse, or has
			// no text for the language.
			if (result == null || result.equals("")) {
				result = errorMessage; 
			}
			tryCompleteWithError(requestId, String.format(getResources().getString(R.string.response_error_recharge_failed), Html.fromHtml(result)));
			break;
		case GET_UPDATE_INFO:
			tryCompleteRequest(requestId, "");
			break;
		default:
			// render HTML entities of the error message
			tryCompleteWithError(requestId, String.format(getResources().getString(R.string.response_error), Html.fromHtml(errorMessage)));
			break;
		}		
	}
	
	/**
	 * Runs once per request id, after all its calls are done. The request type is the one given to
	 * newRequest, not the type of the last call, so a GET_KEYS id whose calls were overviews still
	 * takes the GET_KEYS branch.
	 */
	protected void onRequestFinished(UUID requestId, Request request, boolean error, String finishMessage) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
				
		super.onRequestFinished();

		// A null request means removeRequest did not know the id; a generic error dialog is shown.
		if (request == null) {
			showMessageToUser(null, null, getString(R.string.response_error, ""), /*error*/true, /*redirect*/false);
		} else {
			// Temporary card data collected under this id is committed on success or rolled back
			// on error, then the screen redirects.
			if (request == Request.GET_ALL_CARDS_OVERVIEW) {
				if (error) {
					OAuthData.rollback(this, requestId);
					Toast.makeText(this, R.string.fetch_data_server_failed, Toast.LENGTH_SHORT).show();
				} else {
					OAuthData.commit(this, requestId);
					if (menuItemRefresh != null) {
						menuItemRefresh.setIcon(R.drawable.ic_action_refresh);
					}
				}
			
				redirectToCorrectActivity();
			} else if (request == Request.GET_KEYS) {
				if (finishMessage != null && finishMessage.length() > 0) {
					showMessageToUser(request, null, finishMessage, error, /*redirect*/false);
				}
			} else if (request == Request.GET_CAN_RECHARGE || request == Request.GET_BRAINTREE_TOKEN || request == Request.GET_RECHARGE_RESULT || request == Request.GET_UPDATE_INFO) {
				if (finishMessage != null && finishMessage.length() > 0) {
					showMessageToUser(request, null, finishMessage, error, /*redirect*/false);
				}
			} else {
				// Any other request with a message shows a dialog that redirects when closed.
				if (finishMessage != null && finishMessage.length() > 0) {
					showMessageToUser(request, null, finishMessage, error, /*redirect*/true);
				} else {
					// Trips and travels commit or roll back their data, then open the card screen.
					// An NFC card number takes priority over the first OAuth card number.
					if (request == Request.GET_TRIPS || request == Request.GET_TRAVELS) {
						if (error) {
							OAuthData.rollback(this, requestId);
						} else {
							OAuthData.commit(this, requestId);
						}
						
						String cnumber = null;
						if (OAuthData.hasData(this)) {
							// Uses the first key the map yields, so with more than one OAuth card
							// the choice depends on the map's order.
							cnumber = OAuthData.getData(this).keySet().iterator().next();
						}
						String cnumberNfc = null;
						if (NfcData.hasData(this)) {
							cnumberNfc = NfcData.getData(this).keySet().iterator().next();
						}
						String action = getIntent().getAction();
						if (cnumberNfc != null) {
							cnumber = cnumberNfc;
						}
						switchToActivity(this, CardInfoActivity.class, action, "EXTRA_CNUMBER", cnumber);
					} else {
						redirectToCorrectActivity();
					}
				}
			}
		}
	}
	
	@Override
	public void onRequestSuccess(UUID requestId, String cnumber, String cardid, String contractNumber, String token, String response, Request request) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		Log.d(LOG_TAG, "onRequestSuccess: requestId=" + requestId + ", cnumber=" + cnumber + ", cardid=" + cardid + ", contractNumber=" + contractNumber + ", request=" + request);
		
		// Finds which stored user this answer belongs to, from the token that made the call; every
		// branch below uses this user's id and credentials for follow-up calls.
		User user = DBAccess.getInstance(this).getUserForToken(token);
		switch (request) {
		case GET_ALL_CARDS_OVERVIEW:
			Map<String,SuedtirolPassOAuth> passes = new HashMap<String,SuedtirolPassOAuth>();
			// parseAllCards fills the map keyed by card number and returns a count; zero means no
			// cards.
			boolean cardsFound = (Parsing.parseAllCards(response,passes) > 0);
			if (cardsFound) {
				// Cards go into temporary storage under the request id and only become visible
				// when onRequestFinished commits them.
				OAuthData.storeAllCards(this, requestId, passes);
				for (Map.Entry<String,SuedtirolPassOAuth> entry : passes.entrySet()) {
					entry.getValue().setUserId(user.getId());
					// add new cnumber only if it wasn't inserted before
					if (DBAccess.getInstance(this).getUserForCnumber(entry.getKey()) == null) {
						DBAccess.getInstance(this).insertCnumberForUser(entry.getKey(), user.getId());
					}
					// Each follow-up call is issued under the same id, which keeps the id pending
					// until those calls also complete.
					if (retrieveKeys) {
						super.getKeys(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
								entry.getKey(), entry.getValue().getCardid());
					} else {
						super.getSingleCardDetails(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
								entry.getKey());
					}
				}
				// The fresh overview replaces any "new data" flag, and the menu icon is redrawn.
				SPAccess.getInstance(this).setUpdatedServerDataAvailable(false);
				supportInvalidateOptionsMenu();
				// Completes only the overview call itself; the id finishes when the chained calls
				// are done too.
				tryCompleteRequest(requestId, "");
			} else {
				String message = String.format(getResources().getString(R.string.response_empty_getallcards), Html.fromHtml(response));
				// Other users' overviews may still be pending under the same id.
				tryCompleteRequest(requestId, message);
			}
			break;
		case GET_SINGLE_CARD_DETAILS:
			// On success, the display name becomes name and surname from the card data, and the
			// first page of trips (offset 0) is requested under the same id.
			boolean cardDetailsStored = OAuthData.parseAndStoreCardData(this, requestId, cnumber, response);
			if (cardDetailsStored) {
				SuedtirolPassOAuth data = OAuthData.getTempData(this, requestId, cnumber);
				if (data != null) {
					DBAccess.getInstance(this).updateUserDisplayName(user.getId(), data.getName() + " " + data.getSurname());
				}
				super.getTrips(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
						cnumber, OAuthData.LIMIT_TRAVELS, 0);
				tryCompleteRequest(requestId, "");
			} else {
				String message = String.format(getResources().getString(R.string.response_empty_getdata), cnumber);
				tryCompleteWithError(requestId, message);
			}
			break;
		case GET_KEYS:
			// The key is saved only when non-empty. The message then lists every card that has a
			// key, not just this one.
			String key = Parsing.parseKey(response);
			if (key != null && !key.equals("")) {
				DBAccess.getInstance(this).updateKeyForCnumber(cnumber, key);
			}
			
			List<String> cnumbersWithKeys = DBAccess.getInstance(this).getCnumbersWithKeys();
			if (!cnumbersWithKeys.isEmpty()) {
				String cnumbersStr = "";
				// Builds a list such as "A, B and C". With three numbers the loop adds "A, ", the
				// next step adds "B and ", and the last adds "C". With one number the loop runs
				// zero times (size minus 2 is -1) and only "A" is added.
				for (int i = 0; i < cnumbersWithKeys.size() - 2; i++) {
					cnumbersStr += cnumbersWithKeys.get(i) + ", ";
				}
				if (cnumbersWithKeys.size() >= 2) {
					cnumbersStr += cnumbersWithKeys.get(cnumbersWithKeys.size() - 2) + " " + getResources().getString(R.string.and) + " ";
				}
				if (cnumbersWithKeys.size() > 0) {
					cnumbersStr += cnumbersWithKeys.get(cnumbersWithKeys.size() - 1);
				}
				String message = String.format(getResources().getString(R.string.nfc_credentials_received), cnumbersStr);
				tryCompleteRequest(requestId, message);
			} else {
				String message = String.format(getResources().getString(R.string.response_empty_getkey), cnumber);
				tryCompleteRequest(requestId, message);
			}
			break;
		case GET_TRIPS:
			boolean tripsStored = OAuthData.parseAndStoreTrips(this, requestId, response, cnumber);
			// Travels are fetched only when the trips are complete or the last page is partial.
			// nTrips % LIMIT_TRAVELS counts the trips on that page, and the request asks for the
			// rest of the page: if LIMIT_TRAVELS were 20 and 23 trips were held, it would ask for
			// 17.
			if (tripsStored) {

				int nTrips = 0;
				boolean allTripsLoaded = false;
				// Without temporary data nTrips stays 0 and allTripsLoaded stays false, so the
				// condition fails and no travels are requested.
				if (OAuthData.hasTempData(this, requestId, cnumber)) {
					nTrips = OAuthData.getTempData(this, requestId, cnumber).getNTrips();
					allTripsLoaded = OAuthData.getTempData(this, requestId, cnumber).allTripsLoaded();
				}
				if (allTripsLoaded || (nTrips % OAuthData.LIMIT_TRAVELS) != 0) {
					super.getTravels(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
							cnumber, OAuthData.LIMIT_TRAVELS - (nTrips % OAuthData.LIMIT_TRAVELS), 0);
				}
				
				tryCompleteRequest(requestId, "");
			} else {
				String message = String.format(getResources().getString(R.string.response_empty_getdata), cnumber);
				tryCompleteWithError(requestId, message);
			}
			break;
		case GET_TRAVELS:
			boolean travelsStored = OAuthData.parseAndStoreTravels(this, requestId, response, cnumber);
			if (travelsStored) {
				tryCompleteRequest(requestId, "");
			} else {
				String message = String.format(getResources().getString(R.string.response_empty_getdata), cnumber);
				tryCompleteWithError(requestId, message);
			}
			break;
		case GET_CAN_RECHARGE:
			CanRecharge canRecharge = Parsing.parseCanRecharge(response);
			if (canRecharge != null) {
				// An allowed recharge with a consistent range stores the range and chains the
				// payment token call under the same id. Otherwise completeRequest ends it, which
				// throws IllegalStateException if other calls are still pending under that id.
				if (canRecharge.isAllowed() && canRecharge.getMin() <= canRecharge.getMax()) {
					rechargeMin = canRecharge.getMin();
					rechargeMax = canRecharge.getMax();

					super.getBraintreeToken(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
				        	cnumber, contractNumber);
				} else {
					String message = String.format(getResources().getString(R.string.cannot_recharge), Html.fromHtml(response));
					completeRequest(requestId, message);
				}
			} else {
				String message = String.format(getResources().getString(R.string.response_empty_recharge), Html.fromHtml(response));
				completeRequest(requestId, message);
			}
			break;
		case GET_BRAINTREE_TOKEN:
			String braintreeToken = Parsing.parseBraintreeToken(response);
			// The request is not completed in this branch. It stays pending while the amount
			// dialog and payment screen are shown, and onPostResume finishes it later.
			if (braintreeToken != null && braintreeToken.length() > 0) {
				ArrayList<String> amounts = new ArrayList<String>();
				
				// Amounts run from the minimum in steps of RECHARGE_AMOUNT_STEPS up to and
				// including the maximum, with two decimals and a euro sign: min 5 and max 30 gives
				// 5.00, 15.00 and 25.00.
				for (double amount = rechargeMin; amount <= rechargeMax; amount += RECHARGE_AMOUNT_STEPS) {
					amounts.add(String.format("%.2f", amount) + " \u20AC");
				}
				
				RechargeDialogFragment newFragment = new RechargeDialogFragment();
				Bundle args = new Bundle();
				args.putStringArrayList("LIST", amounts);
				args.putSerializable("REQUEST_ID", requestId);
				args.putString("CNUMBER",  cnumber);
				args.putString("CONTRACT_NUMBER", contractNumber);
				args.putString("BRAINTREE_TOKEN", braintreeToken);
				args.putDouble("RECHARGE_MIN",  rechargeMin);
				newFragment.setArguments(args);
				newFragment.setListener(new RechargeDialogListener(this));
				newFragment.show(getSupportFragmentManager(), "dialog");
			} else {
				String message = String.format(getResources().getString(R.string.response_empty_recharge), Html.fromHtml(response));
				completeRequest(requestId, message);
			}
			break;
		case GET_RECHARGE_RESULT:
			RechargeResult rechargeResult = Parsing.parseRechargeResult(response);
			if (rechargeResult != null) {
				String paymentType = "";
				// Only the two known payment types get a label; any other type leaves the label
				// empty in the message.
				if (rechargeResult.getPaymentType().equals("credit_card")) 
					paymentType = getResources().getString(R.string.payment_credit_card);
				else if (rechargeResult.getPaymentType().equals("paypal_account")) 
					paymentType = getResources().getString(R.string.payment_paypal);
				// When NFC is available, the recharge time is stored and the message also asks the
				// user to update the physical card.
				if (Connectivity.checkNFC(this) == State.UNAVAILABLE) {
					String message = String.format(getResources().getString(R.string.recharge_success), rechargeResult.getAmount(), paymentType, rechargeResult.getCnumber());
					completeRequest(requestId, message);
				} else {
					DBAccess.getInstance(this).updateLastRecharge(cnumber, new DateTime());
					String message = String.format(getResources().getString(R.string.recharge_success), rechargeResult.getAmount(), paymentType, rechargeResult.getCnumber()) + "\n" + getResources().getString(R.string.update_card);
					completeRequest(requestId, message);
				}
			} else {
				String message = String.format(getResources().getString(R.string.recharge_failed), Html.fromHtml(response));
				completeRequest(requestId, message);
			}
			break;
		case GET_UPDATE_INFO:
			UpdateInfo updateInfo = Parsing.parseUpdateInfo(response);
			if (updateInfo != null) {
				// Stores the check time that onResume compares with INTERVAL_CHECK_IS_UP_TO_DATE.
				DBAccess.getInstance(this).updateLastIsUpToDate(cnumber, new DateTime());
				int newDiff = updateInfo.getNewTrips() + updateInfo.getNewTravels();
				// The toast and menu redraw happen only when the flag turns from false to true, so
				// repeated checks with new data do not toast again.
				if (newDiff > 0) {
					if (!SPAccess.getInstance(this).areUpdatedServerDataAvailable()) {
						supportInvalidateOptionsMenu();
						Toast.makeText(this, getResources().getString(R.string.new_data_available), Toast.LENGTH_SHORT).show();
					}
					SPAccess.getInstance(this).setUpdatedServerDataAvailable(true);
				} else {
					SPAccess.getInstance(this).setUpdatedServerDataAvailable(false);
				}
			} else {
				String message = "Invalid GET_UPDATE_INFO response:" + response;
				Log.e(LOG_TAG, message);
			}
			// Completes with an empty message in every case, so this background check never opens
			// a dialog.
			tryCompleteRequest(requestId, "");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		super.onResume();
		
		// Pairs with the disable in onPause.
		if (Compatibility.isNfcForegroundDispatchSupported()) {
			Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
			NfcForegroundDispatcher.enableForeground(this); 
		}
		
		String action = getIntent().getAction();
		// An NFC tag intent is handled once here; clearing its action is also what lets
		// switchToActivity later drop it.
		if (action != null && NfcData.isNfcTag(action)) {
			handleNfc();
			// clear the Intent so that handleNfc() is not called again onResume()
			getIntent().setAction(null);
		} 
		
		// For each card with OAuth data, an update check is sent if the card was never checked or
		// the last check is older than the interval, and only while no other request is pending.
		if (OAuthData.hasData(this)) {
			Map<String,SuedtirolPassOAuth> passes = OAuthData.getData(this);
			
			for (String cnumber : passes.keySet()) {
				DateTime lastIsUpToDate = DBAccess.getInstance(this).getLastIsUpToDate(cnumber);
				DateTime isUpToDateMinNextRecentPoint = new DateTime().minusSeconds(INTERVAL_CHECK_IS_UP_TO_DATE);
				if ((lastIsUpToDate == null || lastIsUpToDate.isBefore(isUpToDateMinNextRecentPoint)) && !hasPendingRequests()) {
					// query for information from last sync point on server
					// if diff found informs user about available updates
					DateTime lastSyncServerPoint = DBAccess.getInstance(this).getLastSyncServer(cnumber);
					User user = DBAccess.getInstance(this).getUserForCnumber(cnumber);
					UUID requestId = newRequest(Request.GET_UPDATE_INFO);
					// If the stored sync date is rejected with IllegalArgumentException, the new
					// request id is removed so it does not stay pending.
					try {
						super.getUpdateInfo(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
								cnumber, lastSyncServerPoint);
					} catch (IllegalArgumentException e) {
						String message = String.format("Invalid last sync date: %s", DateTimeFormat.forPattern("dd/MM/yyyy HH:mm").print(lastSyncServerPoint));
						Log.d(LOG_TAG, message);
						try {
							removeRequest(requestId);
						} catch (RequestNotFoundException ex) {
							// the request was not pending
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
	    // Writes the same fields that onCreate restores, under the same keys.
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putDouble(RECHARGE_MIN, rechargeMin);
	    savedInstanceState.putDouble(RECHARGE_MAX, rechargeMax);
	    savedInstanceState.putDouble(RECHARGE_AMOUNT, rechargeAmount);
	    savedInstanceState.putString(RECHARGE_CNUMBER, rechargeCnumber);
	    savedInstanceState.putString(RECHARGE_CONTRACTNUMBER, rechargeContractNumber);
	    savedInstanceState.putSerializable(RECHARGE_REQUESTID, rechargeRequestId);
	    savedInstanceState.putBoolean(RETURNED_FROM_RECHARGE, returnedFromRecharge);
	    savedInstanceState.putString(RECHARGE_NONCE, rechargeNonce);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		// Only the language key matters. On API 11 and later the activity is recreated; before
		// that it restarts itself with its own intent and finishes.
		if (key.equals(SPAccess.getInstance(this).getLanguageTag())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                recreate();
			} else {
				startActivity(getIntent());
				finish();
			}
		}
	}
	
	/**
	 * Loads the next page of trips until all trips are loaded, then the next page of travels. The
	 * offset is the count already held. Current data is copied into temporary storage under the
	 * new id so the page adds to it, and it is committed in onRequestFinished.
	 */
	protected void loadMoreTravels(String cnumber) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		if (Connectivity.checkInternet(this) == State.ON) {
			User user = DBAccess.getInstance(this).getUserForCnumber(cnumber);
			
			// An expired token shows the login dialog instead of making a call.
			if (user.getExpire().isAfter(DateTime.now())) {
		
				if (OAuthData.hasData(this, cnumber) && !OAuthData.getData(this, cnumber).allTripsLoaded()) {
					UUID requestId = newRequest(Request.GET_TRIPS);
					OAuthData.loadDataIntoTempStorage(this, requestId);
					super.getTrips(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
							cnumber, OAuthData.LIMIT_TRAVELS, OAuthData.getData(this, cnumber).getNTrips());
					
				} else if (OAuthData.hasData(this, cnumber) && !OAuthData.getData(this, cnumber).allTravelsLoaded()) {
					UUID requestId = newRequest(Request.GET_TRAVELS);
					OAuthData.loadDataIntoTempStorage(this, requestId);
					super.getTravels(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
							cnumber, OAuthData.LIMIT_TRAVELS, OAuthData.getData(this, cnumber).getNTravels());
				}
			} else {
				showDialogTokenExpired();
			}
		} else {
			showDialogWithGoToSettings(getResources().getString(R.string.no_internet));
		}
	}
	
	protected void login() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// Without internet, a dialog offers the system settings; otherwise authentication starts
		// with a minimum validity of 181 days.
		if (Connectivity.checkInternet(this) != State.ON) {
			showDialogWithGoToSettings(getResources().getString((R.string.no_internet)));
		} else {
			Period minValidity = Period.days(181);
			UUID requestId = newRequest(Request.AUTHENTICATE);
			super.authenticate(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, minValidity);
		}
	}

	/**
	 * Used when this should be the id's last call. Remaining calls cause an IllegalStateException
	 * instead of waiting. An error recorded earlier through tryCompleteWithError replaces
	 * finishMessage.
	 */
	final void completeRequest(UUID requestId, String finishMessage) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());

		try {
			Pair<Boolean,PendingRequest> result = removeRequest(requestId);
			
			if (result.first) {
				if (result.second.hasErrors()) {
					onRequestFinished(requestId, result.second.request, /*error*/true, result.second.errors.get(0));
				} else {
					onRequestFinished(requestId, result.second.request, /*error*/false, finishMessage);
				}
			} else {
				throw new IllegalStateException(String.format("Trying to complete a request with pending sub-requests: %s (%s)", requestId.toString(), finishMessage));
			}
		} catch (RequestNotFoundException ex) {
			// An unknown id reaches onRequestFinished with a null request, which shows a generic
			// error.
			onRequestFinished(requestId, null, true, ex.getMessage());
		}
	}
	
	private void dismissProgressDialogCard() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		if (waitDialogCard == null) {
			waitDialogCard = (WaitDialogFragment)getSupportFragmentManager().findFragmentByTag("waitDialogCard");
		}
		
		if (waitDialogCard != null) {
			waitDialogCard.dismiss();
		}
	}
	
	/**
	 * With no user holding a valid token, a login prompt is shown. With the right chip type, the
	 * card is parsed asynchronously and the result comes back through onNfcResult. Otherwise a
	 * wrong card type dialog is shown.
	 */
	private void handleNfc() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
	
		ArrayList<User> users = DBAccess.getInstance(this).getUsersWithValidToken();
		if (users == null || users.isEmpty()) {
			YesNoMaybeDialogFragment newFragment = new YesNoMaybeDialogFragment();
			Bundle args = new Bundle();
			args.putInt("MESSAGE", R.string.no_oauth_credentials);
			args.putInt("POSITIVE_BUTTON", R.string.login);
			args.putInt("NEGATIVE_BUTTON", R.string.cancel);
			newFragment.setArguments(args);
			newFragment.setListener(new AboutDialogListener(this));
			newFragment.show(getSupportFragmentManager(), "dialog");
		} else {
			if (NfcData.correctChipType(getIntent())) {
				showProgressDialogCard();
				NfcData.parseAndStoreIsoDepCard(this, getIntent(), this);
			} else {
				YesNoMaybeDialogFragment newFragment = new YesNoMaybeDialogFragment();
				Bundle args = new Bundle();
				args.putInt("MESSAGE", R.string.wrong_card_type);
				args.putInt("POSITIVE_BUTTON", R.string.ok);
				newFragment.setArguments(args);
				newFragment.setListener(new ActivityDialogListener(this));
				newFragment.show(getSupportFragmentManager(), "dialog");
			}
		}
	}
	
	/**
	 * Starts the recharge chain: GET_CAN_RECHARGE, then GET_BRAINTREE_TOKEN, the amount dialog and
	 * payment screen, and finally GET_RECHARGE_RESULT from onPostResume, all under the id created
	 * here.
	 */
	protected void recharge(String cnumber, String contractNumber) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		if (Connectivity.checkInternet(this) == State.ON) {
			User user = DBAccess.getInstance(this).getUserForCnumber(cnumber);

			if (user.getExpire().isAfter(DateTime.now())) {
				UUID requestId = newRequest(Request.GET_CAN_RECHARGE);
				super.getCanRecharge(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret(), 
		        	cnumber, contractNumber);
			} else {
				showDialogTokenExpired();
			}
		} else {
			showDialogWithGoToSettings(getResources().getString(R.string.no_internet));
		}
	}
	
	private void setLanguage() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// start correct locale
		int position = SPAccess.getInstance(this).readLanguageIndex();
		// -1 means no language was chosen, and the system locale stays. Otherwise the stored index
		// selects an entry of language_abbrev_array.
		if (position != -1) {
			String[] languageAbbreviations = getResources().getStringArray(R.array.language_abbrev_array);
			Locale locale = new Locale(languageAbbreviations[position]);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config, null);
		}
	}
	
	/**
	 * Returns whether it navigated. Without a valid user it opens AboutActivity. With card data,
	 * it opens CardInfoActivity when each source (NFC, OAuth) holds at most one card and they do
	 * not disagree; otherwise it opens SelectCardActivity. Example: NFC {A} with OAuth {A} opens
	 * A's card screen, while NFC {A} with OAuth {B} opens the selection. With no card data it
	 * returns false and stays.
	 */
	protected boolean redirectToCorrectActivity() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		boolean redirect = false;
		
		// if there is no user with a valid token show AboutActivity,
		// otherwise redirect to the activity showing the retrieved cards
		ArrayList<User> users = DBAccess.getInstance(this).getUsersWithValidToken();
		if (users == null || users.isEmpty()) {
			redirect = true;
			switchToActivity(this, AboutActivity.class, null);
		} else {
			String action = getIntent().getAction();
			if (NfcData.hasData(this) || OAuthData.hasData(this)) {
				// Intent switch to CardInfo may be used only if exactly one card was retrieved
				// otherwise SelectCardActivity needs to be shown first
				if ((!NfcData.hasData(this) || NfcData.getData(this).size() == 1)  && 
					(!OAuthData.hasData(this) || OAuthData.getData(this).size() == 1)) {
					String cnumberOAuth = null;
					if (OAuthData.hasData(this)) {
						cnumberOAuth = OAuthData.getData(this).keySet().iterator().next();
					}
					String cnumberNfc = null;
					if (NfcData.hasData(this)) {
						cnumberNfc = NfcData.getData(this).keySet().iterator().next();
					}
					if (cnumberOAuth == null || cnumberNfc == null || cnumberNfc.equals(cnumberOAuth)) {
						String cnumber = cnumberNfc != null ? cnumberNfc : cnumberOAuth;
						switchToActivity(this, CardInfoActivity.class, action, "EXTRA_CNUMBER", cnumber);
						redirect = true;
					}
				}
				if (!redirect) {
					switchToActivity(this, SelectCardActivity.class, action);
					redirect = true;
				}
			}
		}
		
		return redirect;
	}
	
	protected void refresh() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// Cleared so the overview answers chain detail downloads rather than key downloads.
		retrieveKeys = false;

		if (Connectivity.checkInternet(this) == State.ON) {
			// One id covers the overview calls of every user whose token has not expired, so the
			// commit in onRequestFinished happens after all users' data has arrived.
			UUID requestId = newRequest(Request.GET_ALL_CARDS_OVERVIEW);
			ArrayList<User> users = DBAccess.getInstance(this).getUsers();
			if (users != null && users.size() > 0) {
				for (User user : users) {
					if (user.getExpire().isAfter(DateTime.now())) {
						super.getAllCardsOverview(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret());
					}
				}
			}
		} else {
			showDialogWithGoToSettings(getResources().getString(R.string.no_internet));
		}
	}
	
	public abstract void refreshView();

	protected void retrieveKeys() {	
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// Set so each overview answer chains getKeys. The id is created as GET_KEYS, so
		// onRequestFinished reports a key message instead of redirecting.
		retrieveKeys = true;

		if (Connectivity.checkInternet(this) == State.ON) {
			UUID requestId = newRequest(Request.GET_KEYS);
			ArrayList<User> users = DBAccess.getInstance(this).getUsers();
			if (users != null && users.size() > 0) {
				for (User user : users) {
					if (user.getExpire().isAfter(DateTime.now())) {
						super.getAllCardsOverview(requestId, OAuthData.getConsumerKey(), OAuthData.getPrivateKey(), OAuthData.RESPONSE_TIMEOUT, user.getId(), user.getToken(), user.getSecret());
					}
				}
			}
		} else {
			showDialogWithGoToSettings(getResources().getString(R.string.no_internet));
		}
	}
	
	private void showProgressDialogCard() {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		// The tag matches the lookup in dismissProgressDialogCard, and it cannot be cancelled, so
		// it stays up until the parse result arrives.
		waitDialogCard = new WaitDialogFragment();
		Bundle args = new Bundle();
		args.putInt("MESSAGE", R.string.fetch_data_card);
		waitDialogCard.setArguments(args);
		waitDialogCard.setCancelable(false);
		waitDialogCard.show(getSupportFragmentManager(), "waitDialogCard");
	}
	
	@Override
    public void setContentView(int layoutResID)  {
		
		// Below API 14 the layout is inflated here so its background can be set. The bitmap
		// repeats mirrored vertically, and the setter is chosen by API level. The final
		// setContentView(View) call uses the View overload, so this method does not call itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			super.setContentView(layoutResID);
		} else {			
			// older versions: set a mirrored background drawable on the inflated view
			final View view = this.getLayoutInflater().inflate(layoutResID, /*root*/null);
			Drawable drawable = view.getContext().getResources().getDrawable(R.drawable.backlanrep);
			
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable)drawable;
				bd.setTileModeY(Shader.TileMode.MIRROR);
			} 
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {	
				view.setBackgroundDrawable(drawable);
			} else {
				view.setBackground(drawable);
			}
			
			setContentView(view);
	    }
    }
	
	/**
	 * The title is added only when non-empty. The redirect flag chooses a listener that redirects
	 * on dismissal or one that does nothing.
	 */
	protected void showDialog(String title, String message, boolean redirect) {
		YesNoMaybeDialogFragment newFragment = new YesNoMaybeDialogFragment();
		Bundle args = new Bundle();
		if (title != null && !title.equals("")) {
			args.putString("TITLE", title);
		}
		args.putString("MESSAGE", message);
		args.putInt("POSITIVE_BUTTON", R.string.ok);
		newFragment.setArguments(args);
		if (redirect) {
			newFragment.setListener(new RedirectDialogListener(this));
		} else {
			newFragment.setListener(new EmptyDialogListener(this));
		}
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	protected void showDialogTokenExpired() {
		YesNoMaybeDialogFragment newFragment = new YesNoMaybeDialogFragment();
		Bundle args = new Bundle();
		args.putInt("MESSAGE", R.string.token_expired);
		args.putInt("POSITIVE_BUTTON", R.string.login);
		args.putInt("NEGATIVE_BUTTON", R.string.cancel);
		newFragment.setArguments(args);
		newFragment.setListener(new LoginAboutDialogListener(this));
		newFragment.show(getSupportFragmentManager(), "dialog");		
	}
	
	protected void showDialogWithGoToSettings(String message) {
		YesNoMaybeDialogFragment newFragment = new YesNoMaybeDialogFragment();
		Bundle args = new Bundle();
		args.putString("MESSAGE", message);
		args.putInt("POSITIVE_BUTTON", R.string.ok);
		args.putInt("NEGATIVE_BUTTON", R.string.open_settings);
		newFragment.setArguments(args);
		newFragment.setListener(new SettingsDialogListener(this));
		newFragment.show(getSupportFragmentManager(), "dialog");		
	}
	
	
	/**
	 * Here the request type and error flag are ignored; subclasses can override this to use them.
	 */
	protected void showMessageToUser(Request request, String title, String message, boolean error, boolean redirect) {
		showDialog(title, message, redirect);
	}
	
	private void switchToActivity(Activity currentActivity, Class<?> targetActivity, String action) {
		switchToActivity(currentActivity, targetActivity, action, null, null);
	}
	
	/**
	 * If the target is the running class, it calls refreshView instead of restarting. Otherwise it
	 * finishes, then starts the target, passing a MAIN action as is and an NFC tag action together
	 * with its tag extra so the target can read the card. Other actions are dropped.
	 */
	private void switchToActivity(Activity currentActivity, Class<?> targetActivity, String action, String extraName, String extraValue) {
		Log.d(LOG_TAG, String.format("Switching from %s to %s", currentActivity.getClass().getName(), targetActivity.getName()));
		
		if (!currentActivity.getClass().getName().equals(targetActivity.getName())) {
			finish();
			Intent intent = new Intent(currentActivity, targetActivity);
			if (extraName != null) {
				intent.putExtra(extraName, extraValue);
			}
			if (action != null) {
				if (action.equals(Intent.ACTION_MAIN)) {
					intent.setAction(action);
				} else if (Nfc.isNfcTag(action)) {
					intent.setAction(action);
					intent.putExtra(NfcAdapter.EXTRA_TAG, (Parcelable)getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG));
				}
			}
			startActivity(intent);
		} else {
			Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
			refreshView();
		}
	}
	
	/**
	 * Unlike completeRequest, this waits quietly when other calls are still pending under the id.
	 * On the last call, an error recorded earlier is reported instead of finishMessage.
	 */
	private void tryCompleteRequest(UUID requestId, String finishMessage) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		try {
			Pair<Boolean,PendingRequest> result = removeRequest(requestId);
			
			if (result.first) {
				if (result.second.hasErrors()) {
					onRequestFinished(requestId, result.second.request, /*error*/true, result.second.errors.get(0));
				} else {
					onRequestFinished(requestId, result.second.request, /*error*/false, finishMessage);
				}
			}
		} catch (RequestNotFoundException ex) {
			onRequestFinished(requestId, null, true, ex.getMessage());
		}
	}
	
	private void tryCompleteWithError(UUID requestId, String error) {
		Log.d(LOG_TAG, LOG_TAG + ":" + this.getClass().getName());
		
		try {
			Pair<Boolean,PendingRequest> result = removeRequest(requestId);
			
			// On the last call the error is reported now; otherwise it is stored on the pending
			// request and reported when its final call completes.
			if (result.first) {
				onRequestFinished(requestId, result.second.request, /*error*/true, error);
			} else {
				result.second.errors.add(error);
			}
		} catch (RequestNotFoundException ex) {
			onRequestFinished(requestId, null, true, ex.getMessage());
		}
	}

}
