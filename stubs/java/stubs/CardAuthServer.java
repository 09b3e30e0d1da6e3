package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.crypto.Cipher;

/**
 * Stand-in for the operator's card-authentication service http://ws.transit.example:8080/, which
 * can't be had here: it does the server's half of a DESFire AES authentication for the app, with
 * the card keys it holds (those of stubs/cards.json). An HTTP server on 127.0.0.1:8080 (the name
 * comes from stubs/hosts), basic authentication with the account in stubs/cards.json.
 * GET /card-auth/{uid}/card-challenge-to-coupler-challenge/{E(RndB)} answers E(RndA || rotl(RndB))
 * in hex (key 3, or key 1 with the header "key-type: write"); GET
 * /card-auth/{uid}/verify-card-response/{E(rotl(RndA))} answers 200 when the card proved its key.
 * Errors: 401 wrong credentials, 404 unknown card or path, 403 refused card answer, 400 a value
 * that is not one AES block in hex.
 */
public class CardAuthServer {

	private static final String SERVER_PROPERTY = "stubs.CardAuthServer.server";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static String authorization;
	/** Card uid (hex) to its keys by number. */
	private static final Map<String, Map<Integer, byte[]>> keys = new HashMap<>();
	/** Card uid to {key, RndA} of the authentication under way. */
	private static final Map<String, byte[][]> started = new HashMap<>();

	/**
	 * Starts the server once per JVM and (re)loads the card keys; as with WebService, the server's
	 * handler is kept in the system properties, and the class copy that called start() last
	 * answers. When another JVM holds the port, that one answers.
	 */
	public static synchronized void start() {
		JsonObject data = DesfireCard.data();
		JsonObject account = data.getAsJsonObject("auth-server");
		authorization = "Basic " + Base64.getEncoder().encodeToString((account.get("user").getAsString() + ":"
				+ account.get("password").getAsString()).getBytes(StandardCharsets.UTF_8));
		keys.clear();
		started.clear();
		for (JsonElement element : data.getAsJsonArray("cards")) {
			Map<Integer, byte[]> cardKeys = new HashMap<>();
			for (Map.Entry<String, JsonElement> key : element.getAsJsonObject().getAsJsonObject("keys").entrySet()) {
				cardKeys.put(Integer.valueOf(key.getKey()), DesfireCard.hex(key.getValue().getAsString()));
			}
			keys.put(element.getAsJsonObject().get("uid").getAsString(), cardKeys);
		}
		@SuppressWarnings("unchecked")
		AtomicReference<Function<String[], String[]>> handler = (AtomicReference<Function<String[], String[]>>) System.getProperties().get(SERVER_PROPERTY);
		if (handler == null) {
			ServerSocket socket;
			try {
				socket = new ServerSocket(8080, 50, InetAddress.getByName("127.0.0.1"));
			} catch (BindException e) {
				return;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			AtomicReference<Function<String[], String[]>> current = handler = new AtomicReference<>();
			Thread server = new Thread(() -> serve(socket, current), "CardAuthServer");
			server.setDaemon(true);
			server.start();
			System.getProperties().put(SERVER_PROPERTY, handler);
		}
		handler.set(CardAuthServer::answer);
	}

	/**
	 * Answers one HTTP/1.1 request per connection. A plain socket, as the JDK's HttpServer refuses
	 * (400) the app's request targets, which start with "//" (SERVER_ADDRESS ends with "/" and the
	 * path starts with one); web servers commonly take them.
	 */
	private static void serve(ServerSocket socket, AtomicReference<Function<String[], String[]>> handler) {
		while (true) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String[] line = in.readLine().split(" ");
				String[] request = {line[0], line[1], null, null};
				for (String header; (header = in.readLine()) != null && !header.isEmpty();) {
					String name = header.substring(0, header.indexOf(':')).trim().toLowerCase();
					if (name.equals("authorization") || name.equals("key-type")) {
						request[name.equals("key-type") ? 3 : 2] = header.substring(header.indexOf(':') + 1).trim();
					}
				}
				String[] answer = handler.get().apply(request);
				byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
			} catch (Exception e) {
				// A request that can't be read or answered ends its connection only.
			}
		}
	}

	/** {method, request target, Authorization, key-type} to {status line's code and reason, body}. */
	private static synchronized String[] answer(String[] request) {
		String[] path = request[1].replaceFirst("^/+", "").split("/");
		if (!authorization.equals(request[2])) {
			return new String[] {"401 Unauthorized", "Unauthorized"};
		}
		if (!request[0].equals("GET") || path.length != 4 || !path[0].equals("card-auth")) {
			return new String[] {"404 Not Found", "Not found"};
		}
		String uid = path[1].toUpperCase();
		if (!keys.containsKey(uid)) {
			return new String[] {"404 Not Found", "Unknown card"};
		}
		if (!path[3].matches("[0-9A-Fa-f]{32}")) {
			return new String[] {"400 Bad Request", "Not one AES block in hex"};
		}
		if (path[2].equals("card-challenge-to-coupler-challenge")) {
			byte[] key = keys.get(uid).get("write".equals(request[3]) ? 1 : 3);
			byte[] rndB = DesfireCard.aes(Cipher.DECRYPT_MODE, key, DesfireCard.hex(path[3]));
			byte[] rndA = new byte[rndB.length];
			RANDOM.nextBytes(rndA);
			started.put(uid, new byte[][] {key, rndA});
			return new String[] {"200 OK", DesfireCard.hex(DesfireCard.aes(Cipher.ENCRYPT_MODE, key, DesfireCard.concat(rndA, DesfireCard.rotateLeft(rndB))))};
		}
		if (path[2].equals("verify-card-response")) {
			byte[][] auth = started.remove(uid);
			boolean proved = auth != null
					&& Arrays.equals(DesfireCard.aes(Cipher.DECRYPT_MODE, auth[0], DesfireCard.hex(path[3])), DesfireCard.rotateLeft(auth[1]));
			return proved ? new String[] {"200 OK", "OK"} : new String[] {"403 Forbidden", "Card response refused"};
		}
		return new String[] {"404 Not Found", "Not found"};
	}
}
