/*
 * A full-screen WebView with JavaScript enabled shows the provider's pages. Only URL loads are
 * watched, so the result is set solely by the callback redirect.
 */
package it.sad.sii.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the authorize page given as the intent's data. When the page goes to the oauth callback,
 * the callback URI is returned to the caller as result data with RESULT_OK; going back leaves
 * RESULT_CANCELED.
 */
public class SiiOAuthWebViewActivity extends Activity {

	private static final String CALLBACK_URL = "oauth-app://callback";

	/**
	 * Catches the redirect to the oauth callback and hands it back to the calling activity.
	 */
	public class CallbackWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The match is by prefix, so any query after the callback address stays in the
			// returned URI.
			if (url.startsWith(CALLBACK_URL)) {
				setResult(RESULT_OK, new Intent().setData(Uri.parse(url)));
				finish();
				// Returning true keeps the WebView from trying to load the callback scheme itself.
				return true;
			}
			// Any other URL is loaded inside this WebView, not handed to a browser.
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CallbackWebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getDataString());
	}
}
