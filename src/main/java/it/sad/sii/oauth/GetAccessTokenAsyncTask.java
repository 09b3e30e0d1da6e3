/*
 * Exchanges the `oauth_verifier` carried by a callback URI for an OAuth access token on a
 * background thread, then reports the outcome to an `AccessTokenCallback` on the UI thread.
 * `doInBackground` reads the verifier and formats the validity window. It fetches the consumer
 * into the `consumer` field and asks the provider to fill that consumer with a token and secret.
 * It returns "" on success or an "ERROR: ..." string. `onPostExecute` reads the token and secret
 * back from that same `consumer` field, so it depends on `doInBackground` having set it. Nothing
 * is reported if the task was cancelled.
 */
package it.sad.sii.oauth;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class GetAccessTokenAsyncTask extends AsyncTask<Uri, Void, String> {

	private static final String LOG_TAG = GetAccessTokenAsyncTask.class.toString();

	private AccessTokenCallback callback;
	private DateTime validStart;
	private DateTime validEnd;
	private UUID requestId;
	private OAuthConsumer consumer;
	private Context context;
	
	public interface AccessTokenCallback {

		public void onAccessTokenSuccess(UUID requestId, String token, String secret);
		public void onAccessTokenError(UUID requestId, String errorMessage);

	}

	/**
	 * The `consumer` field is not set here; `doInBackground` fills it before `onPostExecute` reads
	 * it.
	 */
	GetAccessTokenAsyncTask(Context context, AccessTokenCallback callback, DateTime validStart, DateTime validEnd, UUID requestId) {
		this.callback = callback;
		this.context = context;
		this.validStart = validStart;
		this.validEnd = validEnd;
		this.requestId = requestId;
	}

	@Override
	protected String doInBackground(Uri... params) {
		String result = "";
		// `params[0]` is the callback URI that should carry the verifier; a null URI becomes an
		// error string instead of an exception.
		if(params[0] == null) {
			result = "ERROR: Callback URI is not specified, cannot retrieve verifier";
		} else {
			// retrieve the consumer's oauth_verifier
			String oauthVerifier = params[0].getQueryParameter("oauth_verifier");
			// A missing parameter and an empty one are treated alike.
			if(oauthVerifier == null || oauthVerifier.equals("")) {
				result = "ERROR: Callback URI is misspelled, cannot retrieve verifier";
			} else {
				try {
					// Both ends of the validity window are sent as 24-hour text with seconds and a
					// space between date and time.
					DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
					String from = fmt.print(validStart);
					String to = fmt.print(validEnd);
					// Kept in a field because the access token and secret end up inside this
					// consumer, not in the returned string.
					consumer = SiiOAuthInfo.getConsumer(SiiOAuthInfo.INVALID_ID.intValue());
					// The last four arguments are sent as extra name/value pairs, `oauth_from` and
					// `oauth_to`, alongside the verifier.
					SiiOAuthInfo.getProvider(SiiOAuthInfo.INVALID_ID.intValue()).retrieveAccessToken(consumer, oauthVerifier, "oauth_from", from, "oauth_to", to);
					// An empty result means success, because `onPostExecute` only checks for an
					// "ERROR" prefix.
					result = "";
				} catch (RuntimeException e) {
					result = "ERROR: " + e.getMessage();
				} catch (OAuthMessageSignerException e) {
					result = "ERROR: " + e.getMessage();
				} catch (OAuthNotAuthorizedException e) {
					// Not-authorized and communication failures also carry the server's response
					// body, appended after a newline.
					result = "ERROR: " + e.getMessage() + "\n" + e.getResponseBody();
				} catch (OAuthExpectationFailedException e) {
					result = "ERROR: " + e.getMessage();
				}  catch (OAuthCommunicationException e) {
					result = "ERROR: " + e.getMessage() + "\n" + e.getResponseBody();
				}  catch (Exception e) {
					result = "ERROR: " + e.getMessage();
				}
			}
		}
		return result;

	}

	@Override 
	protected void onPostExecute(String result) {
		// A cancelled task calls neither callback method.
		if(!isCancelled()) {
			if((result != null) && (!result.startsWith("ERROR"))) {
				try {
					String token = consumer.getToken();
					String secret = consumer.getTokenSecret();
					// A token without a secret, or the reverse, is reported as an error using the
					// localized `access_token_null` text.
					if((secret != null) && (token != null)) {
						callback.onAccessTokenSuccess(requestId, token, secret);
					} else {
						final String errorMessage = context.getResources().getString(R.string.access_token_null);
						callback.onAccessTokenError(requestId, errorMessage);
					}
				} catch (RuntimeException e) {
					// Runtime failures while reading the consumer are turned into error callbacks
					// on the UI thread.
					callback.onAccessTokenError(requestId, e.getMessage());
				}
			} else {
				callback.onAccessTokenError(requestId, result);
			}
		}
	}
}
