/*
 * Builds the Authorization header and a TLS socket factory once, in the constructor, and reuses
 * both for every request. A request joins the suffix to serverAddress, sets Authorization before
 * the caller's headers, so a header of the same name in headers replaces it, then checks the
 * status and reads the body as UTF-8.
 */
package it.sad.sii.network;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

/**
 * GET requests to a REST server with basic authentication; over https only the certificates of
 * the given key store are trusted.
 */
public class RestClient {

	private final String serverAddress;
	private final String authorization;
	private final SSLSocketFactory socketFactory;

	public RestClient(String serverAddress, String user, String password, KeyStore keyStore) throws GeneralSecurityException {
		this.serverAddress = serverAddress;
		// User and password are joined with a colon and Base64-encoded without line breaks, as
		// Basic needs. For example, user a and password b give "Basic YTpi". getBytes uses the
		// platform default charset.
		this.authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialised with this key store, the trust managers accept only server chains that lead
		// to its certificates. A null key store falls back to the system default trust.
		trustManagerFactory.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
		this.socketFactory = sslContext.getSocketFactory();
	}

	/**
	 * Returns the body of the answer to a GET on serverAddress + urlSuffix; an answer other than
	 * 2xx throws an IOException.
	 */
	public String request(String urlSuffix, Hashtable<String, String> headers) throws IOException {
		// The URL is plain concatenation, so serverAddress or urlSuffix must supply the separating
		// slash. Only http and https URLs yield an HttpURLConnection for the cast, and plain http
		// gets no socket factory.
		HttpURLConnection connection = (HttpURLConnection) new URL(serverAddress + urlSuffix).openConnection();
		try {
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
			}
			connection.setRequestProperty("Authorization", authorization);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}

			// getResponseCode sends the request and waits for the status. For example, a 304 or a
			// 404 throws with the suffix in the message, and the body is never read.
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " for " + urlSuffix);
			}
			return IOUtils.toString(connection.getInputStream(), "UTF-8");
		} finally {
			// Runs on success and on every throw, so the connection is released even when the
			// status check fails.
			connection.disconnect();
		}
	}
}
