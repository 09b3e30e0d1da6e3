/*
 * Shows a retained, non-cancelable progress dialog while one OAuth-signed HTTP GET runs in the
 * background, then reports the outcome to the hosting activity. That activity must implement
 * `SendRequestCallback`. `startAsyncTask` unpacks a Bundle keyed by the public constants and
 * starts a `SendRequestAsyncTask` with the URL. Its `onPreExecute` arms a `TimeoutHandler` that
 * cancels the task and reports an error once the timeout elapses. `onPostExecute` removes that
 * pending message and reports success or error. The callback is attached and detached with the
 * activity, and `toDestroy` tells the owner when the fragment may be removed.
 */
package it.sad.sii.oauth;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Pair;

import it.sad.sii.oauth.SiiOAuthActivity.Request;

import java.io.IOException;
import java.io.StringWriter;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendRequestFragment extends DialogFragment {

	private static final String LOG_TAG = SendRequestFragment.class.getName();

	/**
	 * Keys of the Bundle given to `startAsyncTask`; an absent key leaves its value at null, or 0
	 * for the ID and timeout.
	 */
	public static final String CONSUMER_PROVIDER_ID = "ID";
	public static final String TOKEN = "TOKEN";
	public static final String SECRET = "SECRET";
	public static final String REQUEST = "REQUEST";
	public static final String URL = "URL";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String CONTRACT_NUMBER = "CONTRACT_NUMBER";
	public static final String CNUMBER = "CNUMBER";
	public static final String CARDID = "CARDID";
	public static final String TIMEOUT = "TIMEOUT";

	/**
	 * Set to true once a result finds no live activity or the timeout fires; `startAsyncTask`
	 * resets it.
	 */
	private boolean toDestroy = false;

	public interface SendRequestCallback {

		public void onRequestSuccess(UUID requestId, String cnumber, String cardid, String contractnumber, String token, String responseStr, Request request);
		public void onRequestError(UUID requestId, String responseStr, String reasonPhrase, Request request);
		public boolean isDestroyed();

	}

	private SendRequestCallback callback = null;

	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement `SendRequestCallback`, or this cast throws. After a
		// configuration change the new activity is attached here, so results reach the current
		// activity.
		this.callback = (SendRequestCallback) activity;
	}

	@Override  
	public Dialog onCreateDialog(Bundle savedInstanceState) {  
		super.onCreateDialog(savedInstanceState);

		setRetainInstance(true);

		String message = getResources().getString(R.string.fetch_data_server);

		// Create a ProgressDialog and return it  
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		// Both the dialog and the fragment are made non-cancelable, so back or an outside touch
		// cannot dismiss the progress.
		dialog.setCancelable(false);
		setCancelable(false);
		dialog.setIndeterminate(true);
		return dialog;  
	}  

	@Override 
	public void onDestroyView() {  
		// Clearing the listener keeps the view teardown of a retained dialog, as on rotation, from
		// running the fragment's dismiss handling.
		if (getDialog() != null && getRetainInstance()) {
			// detach the dismiss listener of the retained dialog
			getDialog().setOnDismissListener(null);  
		}
		super.onDestroyView();  
	}  

	@Override 
	public void onDetach() {
		super.onDetach();
		// Results arriving while no activity is attached find a null callback and are not
		// delivered.
		this.callback = null;
	}

	public void startAsyncTask(Bundle bundle) {
		toDestroy = false;
		int consumerProviderId = 0;
		String token = null;
		String secret = null;
		Request request = null;
		UUID requestId = null;
		String cnumber = null;
		String url = null;
		String contractNumber = null;
		String cardid = null;
		// With the default timeout of 0, the timeout message is queued with no delay and cancels
		// the task almost at once.
		int timeout = 0;

		if(bundle != null) {
			if(bundle.containsKey(REQUEST_ID)) {
				requestId = (UUID) bundle.getSerializable(REQUEST_ID);
			}
			if(bundle.containsKey(TOKEN)) {
				token = bundle.getString(TOKEN);
			}
			if(bundle.containsKey(SECRET)) {
				secret = bundle.getString(SECRET);
			}
			if(bundle.containsKey(CONSUMER_PROVIDER_ID)) {
				consumerProviderId = bundle.getInt(CONSUMER_PROVIDER_ID);
			}
			if(bundle.containsKey(REQUEST)) {
				request = (Request) bundle.getSerializable(REQUEST);
			}
			if(bundle.containsKey(CNUMBER)) {
				cnumber = bundle.getString(CNUMBER);
			}
			if(bundle.containsKey(CARDID)) {
				cardid = bundle.getString(CARDID);
			}
			if(bundle.containsKey(CONTRACT_NUMBER)) {
				contractNumber = bundle.getString(CONTRACT_NUMBER);
			}
			if(bundle.containsKey(URL)) {
				url = bundle.getString(URL);
			}
			if(bundle.containsKey(TIMEOUT)) {
				timeout = bundle.getInt(TIMEOUT);
			}
		}

		// Retaining the instance keeps the running task and its handler tied to the same fragment
		// across activity recreation.
		setRetainInstance(true); // object persists across configuration changes

		SendRequestAsyncTask sendRequestAsyncTask = new SendRequestAsyncTask(requestId, consumerProviderId, token, secret, request, cnumber, cardid, contractNumber, timeout);
		// The URL is the only execute argument and is read back as `parameters[0]`.
		sendRequestAsyncTask.execute(url);
	}

	/**
	 * As a non-static inner class, it reads the enclosing fragment's `callback` and `toDestroy`
	 * when results arrive, reaching whichever activity is attached at that moment.
	 */
	private class SendRequestAsyncTask extends AsyncTask<String, Void, Pair<String, String>> {

		private final String LOG_TAG = SendRequestAsyncTask.class.getName();

		/**
		 * Non-null only when signing or transport failed; `onPostExecute` uses it to tell local
		 * failures from HTTP status errors.
		 */
		private Exception exception;
		private UUID requestId = null;
		private int consumerProviderId = 0;
		private String token = null;
		private String secret = null;
		private SiiOAuthActivity.Request request = null;
		private String cnumber = null;
		private String cardid = null;
		private String contractNumber = null;
		private int timeout = 0;
		private Handler sendRequestTimeoutHandler;

		public SendRequestAsyncTask(UUID requestId, int consumerProviderId, String token, String secret,
				Request request, String cnumber, String cardid, String contractnumber, int timeout) {
			this.requestId = requestId;
			this.consumerProviderId = consumerProviderId;
			this.token = token;
			this.secret = secret;
			this.request = request;
			this.cnumber = cnumber;
			this.cardid = cardid;
			this.contractNumber = contractnumber;
			this.timeout = timeout;
		}

		@Override
		protected Pair<String, String> doInBackground(String... parameters) {
			exception = null;
			OAuthConsumer consumer = SiiOAuthInfo.getConsumer(consumerProviderId);
			String responseStr = "";
			String reasonPhrase = "";
			HttpGet httpGet = new HttpGet(parameters[0]);
			HttpClient httpclient = new DefaultHttpClient();
			StringWriter writer = new StringWriter();
			try {
				// The stored token and secret must be set before `sign`, which adds the OAuth
				// signature to the GET request.
				consumer.setTokenWithSecret(token, secret);
				consumer.sign(httpGet);
				HttpResponse response = httpclient.execute(httpGet);
				// A non-200 status throws nothing. The body is still read, and the reason phrase
				// becomes, for example, "404 Not Found", which later routes to `onRequestError`.
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					reasonPhrase = response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
				}
				IOUtils.copy(response.getEntity().getContent(), writer);
				responseStr = writer.toString();
			} catch (OAuthMessageSignerException e) {
				this.exception = e;
				responseStr = "ERROR: OAuthMessageSignerException while sending request:\n" + e.getMessage();
			} catch (OAuthExpectationFailedException e) {
				this.exception = e;
				responseStr = "ERROR: OAuthExpectationFailedException while sending request:\n" + e.getMessage();
			} catch (OAuthCommunicationException e) {
				this.exception = e;
				responseStr = "ERROR: OAuthCommunicationException while sending request:\n" + e.getMessage() + "\n" + e.getResponseBody();
			} catch (ClientProtocolException e) {
				this.exception = e;
				responseStr = "ERROR: ClientProtocolException while sending request:\n" + e.getMessage();
			} catch (IOException e) {
				this.exception = e;
				responseStr = "ERROR: IOException while sending request:\n" + e.getMessage();
			} finally {
				try {
					writer.close();
				} catch (IOException e) {
					// closing a StringWriter has no effect
				}
			}

			// The first element is the body or the "ERROR: ..." text. The second is the status
			// reason, which stays "" after a 200 or an exception.
			return new Pair<String, String>(responseStr, reasonPhrase);
		}
		
		@Override 
		protected void onCancelled(Pair<String, String> response) {
			// No callback is made here; on timeout, `TimeoutHandler` has already reported the
			// error itself.
			super.onCancelled();
		}

		@Override 
		protected void onPostExecute(Pair<String, String> response) {
			// With no live activity to receive the result, the fragment is marked removable and
			// the result is dropped.
			if(callback == null || callback.isDestroyed()) {
				toDestroy = true;
			}
			if(!isCancelled()) {
				//remove timeout handler
				sendRequestTimeoutHandler.removeMessages(0);
				// On this path `response.first` holds the error text and `response.second` is "".
				if(this.exception != null) {
					if(callback != null && !callback.isDestroyed()) {
						callback.onRequestError(requestId, response.first, response.second, request);
					}
				} else {
					// Success needs both no exception and a 200 status.
					if(response.second.equals("")) {
						if(callback != null && !callback.isDestroyed()) {
							callback.onRequestSuccess(requestId, cnumber, cardid, contractNumber, token, response.first, request);
						}
					} else {
						if(callback != null && !callback.isDestroyed()) {
							callback.onRequestError(requestId, response.first, response.second, request);
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//create timeout handler
			sendRequestTimeoutHandler = new TimeoutHandler(request, SendRequestAsyncTask.this);
			//create message to be queued by timeout handler
			Message msg = new Message();
			msg.what = 0;
			Bundle bundle = new Bundle();
			// The request ID travels in the message data, so the timeout error can name the
			// request.
			bundle.putSerializable("requestId", requestId);
			msg.setData(bundle);
			//post message to timeout handler
			sendRequestTimeoutHandler.sendMessageDelayed(msg, SendRequestAsyncTask.this.timeout);
		}

		private class TimeoutHandler extends Handler {

			private final Request request;
			private final SendRequestAsyncTask sendRequestAsyncTask;

			public TimeoutHandler(Request request, SendRequestAsyncTask sendRequestAsyncTask) {
				super();
				this.request = request;
				this.sendRequestAsyncTask = sendRequestAsyncTask;
			}

			@Override
			public void handleMessage(Message msg) {
				//stop send request task
				sendRequestAsyncTask.cancel(true);
				//extract request id from message bundle
				Bundle messageBundle = msg.getData();
				UUID requestId = (UUID) messageBundle.getSerializable("requestId");
				//allow fragment to be destroyed
				toDestroy = true;
				//create error message
				String reasonPhrase = getResources().getString(R.string.timeout);
				//call the error callback of the activity the fragment is attached to now
				if(callback != null) {
					// A timeout reports an empty body and the localized timeout text as its
					// reason.
					callback.onRequestError(requestId, "", reasonPhrase, request);
				}
			}
		}
	}
	
	/**
	 * Reports true after a result arrived with no live activity, or after a timeout, until the
	 * next `startAsyncTask`.
	 */
	public boolean toDestroy() {
		return toDestroy;
	}

}
