/*
 * Retrieves an OAuth request token on a background thread and passes the resulting authorization
 * URL to a `RequestTokenCallback`. `doInBackground` asks the provider for the token, using the
 * consumer, a fixed callback URI and a permission list. It returns either the URL or a string
 * prefixed "ERROR". `onPostExecute` picks success or error by that prefix, and does nothing if the
 * task was cancelled.
 */
package it.sad.sii.oauth;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import android.os.AsyncTask;

import java.util.UUID;

public class GetRequestTokenAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String LOG_TAG = GetRequestTokenAsyncTask.class.toString();
	private RequestTokenCallback callback;
	private UUID requestId;

	public interface RequestTokenCallback {

		public void onRequestTokenSuccess(UUID requestId, String authUrl);
		public void onRequestTokenError(UUID requestId, String errorMessage);

	}

	/**
	 * The `requestId` is only echoed back in the callbacks so that the caller can match replies to
	 * requests.
	 */
	GetRequestTokenAsyncTask(RequestTokenCallback callback, UUID requestId) {
		this.callback = callback;
		this.requestId = requestId;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result;
		try {

			// Signpost returns the URL the user must open to authorize the token. The permission
			// types go out as one comma-separated custom parameter.
			result = SiiOAuthInfo.getProvider(SiiOAuthInfo.INVALID_ID.intValue()).retrieveRequestToken(SiiOAuthInfo.getConsumer(SiiOAuthInfo.INVALID_ID.intValue()), "oauth-app://callback", "oauth_permission_types", "1,2,3,4,5,6,7");
		} catch (RuntimeException e) {
			result = "ERROR: OAuthMessageSignerException while retrieving access token:\n" + e.getMessage();
		} catch (OAuthMessageSignerException e) {
			result = "ERROR: OAuthMessageSignerException while retrieving request token:\n" + e.getMessage();
		} catch (OAuthNotAuthorizedException e) {
			result = "ERROR: OAuthNotAuthorizedException while retrieving request token:\n" + e.getMessage() + "\n" + e.getResponseBody();
		} catch (OAuthExpectationFailedException e) {
			result = "ERROR: OAuthExpectationFailedException while retrieving request token:\n" + e.getMessage();
		} catch (OAuthCommunicationException e) {
			result = "ERROR: OAuthCommunicationException while retrieving request token:\n" + e.getMessage() + "\n" + e.getResponseBody();
		}

		return result;

	}

	@Override 
	protected void onPostExecute(String result) {
		if(!isCancelled()) {
			// Any result without the "ERROR" prefix is treated as the authorization URL.
			if((result != null) && (!result.startsWith("ERROR"))) {
				callback.onRequestTokenSuccess(requestId, result);
			} else {
				callback.onRequestTokenError(requestId, result);
			}
		}
	}
}
