/*
 * Checks pieces of the okhttp3 package through their expected results. These are text bodies made
 * by ac.create and the charset they declare, and text read back from an af with its charset and
 * length check. The rest are equality and tunnel needs of an ag built from an address, proxy and
 * socket address, and b_2.NONE answering null.
 */
package okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import okio.Buffer;
import okio.BufferedSource;

import org.junit.Test;

public class OkHttpPiecesTest {

	@Test
	public void requestBodyFromTextAddsUtf8WhenTheTypeHasNoCharset() throws IOException {
		ac body = ac.create(MediaType.parse("text/plain"), "café");
		assertEquals("text/plain; charset=utf-8", body.contentType().toString());
		// "café" is five UTF-8 bytes because é takes two.
		assertEquals(5, body.contentLength());
		Buffer sink = new Buffer();
		body.writeTo(sink);
		assertEquals("café", sink.readUtf8());

		ac latin = ac.create(MediaType.parse("text/plain; charset=ISO-8859-1"), "café");
		assertEquals("text/plain; charset=ISO-8859-1", latin.contentType().toString());
		// In ISO-8859-1 each character is one byte, so the length is 4, and a type that already
		// names a charset is left as sent.
		assertEquals(4, latin.contentLength());
	}

	/**
	 * The content is written as ISO-8859-1 bytes, with the given declared length and type. A null
	 * type means no MediaType.
	 */
	private static af response(final String type, final long length, final String content) {
		return new af() {
			public long contentLength() { return length; }
			public MediaType contentType() { return type == null ? null : MediaType.parse(type); }
			public BufferedSource source() { return new Buffer().writeString(content, java.nio.charset.StandardCharsets.ISO_8859_1); }
		};
	}

	@Test
	public void responseBodyToTextUsesItsCharsetAndChecksTheLength() throws IOException {
		assertEquals("café", response("text/plain; charset=ISO-8859-1", 4, "café").string());
		// A length of -1 passes without a length check, and plain ASCII text reads the same
		// whatever charset is used.
		assertEquals("abc", response(null, -1, "abc").string());
		try {
			// A declared length of 10 against the 3 bytes read fails with a message containing
			// "disagree".
			response(null, 10, "abc").string();
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("disagree"));
		}
	}

	private static Address address(SSLSocketFactory ssl) {
		return new Address("example.org", 443, Dns.SYSTEM, SocketFactory.getDefault(), ssl, null, null,
				Authenticator.NONE, null, Collections.singletonList(Protocol.HTTP_1_1),
				Collections.<ConnectionSpec>emptyList(), java.net.ProxySelector.getDefault());
	}

	@Test
	public void routesAreEqualWhenAllThreePartsAre() {
		Address address = address(null);
		InetSocketAddress socket = new InetSocketAddress("127.0.0.1", 443);
		ag route = new ag(address, Proxy.NO_PROXY, socket);
		assertEquals(route, new ag(address, Proxy.NO_PROXY, socket));
		assertEquals(route.hashCode(), new ag(address, Proxy.NO_PROXY, socket).hashCode());
		Proxy http = new Proxy(Proxy.Type.HTTP, socket);
		assertNotEquals(route, new ag(address, http, socket));
		// A tunnel is expected only for an address with an SSL factory reached through an HTTP
		// proxy. The plain address through the same proxy needs none.
		assertTrue(new ag(address((SSLSocketFactory) SSLSocketFactory.getDefault()), http, socket).requiresTunnel());
		assertTrue(!new ag(address, http, socket).requiresTunnel());
		try {
			new ag(address, null, socket);
			fail();
		} catch (NullPointerException expected) {
			assertEquals("proxy == null", expected.getMessage());
		}
	}

	@Test
	public void theDefaultAuthenticatorAnswersNoRequest() {
		assertNull(b_2.NONE.authenticate());
	}
}
