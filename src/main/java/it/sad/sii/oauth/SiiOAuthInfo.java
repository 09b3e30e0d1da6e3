/*
 * Process-wide registry of signpost OAuth objects keyed by an integer id. Every method is
 * synchronized on the class, so the two maps and both keys are used by one thread at a time. An
 * object is created the first time its id is asked for, and the same object is returned from then
 * on.
 */
package it.sad.sii.oauth;

import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Keeps one OAuthConsumer and one OAuthProvider per id, so the access token step finds the request
 * token obtained by the request token step. INVALID_ID is the id used during login. Consumers are
 * created with the consumer key and private key last set.
 */
public class SiiOAuthInfo {

	public static final Integer INVALID_ID = -1;

	private static final String REQUEST_TOKEN_URL = "https://www.api-host.example/oauth/request_token";
	private static final String ACCESS_TOKEN_URL = "https://www.api-host.example/oauth/access_token";
	private static final String AUTHORIZE_URL = "https://www.api-host.example/oauth/authorize";

	private static String consumerKey;
	private static String privateKey;

	/**
	 * Entries are never removed, so each id keeps its consumer, with its tokens, and its provider
	 * for the life of the process.
	 */
	private static final Map<Integer, OAuthConsumer> consumers = new HashMap<>();
	private static final Map<Integer, OAuthProvider> providers = new HashMap<>();

	public static synchronized void setConsumerKey(String key) {
		consumerKey = key;
	}

	public static synchronized void setPrivateKey(String key) {
		privateKey = key;
	}

	/**
	 * The keys are read only when a consumer is first created, so a later setConsumerKey or
	 * setPrivateKey call does not change a consumer already cached for an id.
	 */
	public static synchronized OAuthConsumer getConsumer(int id) {
		OAuthConsumer consumer = consumers.get(id);
		if (consumer == null) {
			consumer = new CommonsHttpOAuthConsumer(consumerKey, privateKey);
			consumers.put(id, consumer);
		}
		return consumer;
	}

	public static synchronized OAuthProvider getProvider(int id) {
		OAuthProvider provider = providers.get(id);
		if (provider == null) {
			provider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);
			providers.put(id, provider);
		}
		return provider;
	}
}
