package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the operator's web service https://www.api-host.example, which can't be had here:
 * its OAuth 1.0a sign-in (/oauth/request_token, /oauth/authorize, /oauth/access_token) and the
 * card API under /api/altoadigepass/ that the app calls. A JDK HTTPS server on 127.0.0.1:443 with
 * the certificate in stubs/webservice.jks (the JVM finds the name through stubs/hosts and trusts
 * stubs/truststore.jks). Users, cards, trips and travels come from stubs/webservice.json; the
 * requests change them in memory only (recharges, and a test's added trips).
 * Signatures are not checked, but tokens are: consumer key, request token, verifier, access token.
 */
public class WebService {

	private static final String DATA_FILE = "stubs/webservice.json";
	private static final String KEY_STORE = "stubs/webservice.jks";
	private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
	private static final String SERVER_PROPERTY = "stubs.WebService.server";
	private static final String API = "/api/altoadigepass/";
	private static final String CALLBACK = "oauth-app://callback";
	/** Dates on the wire, in the operator's local time. */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final ZoneId ZONE = ZoneId.of("Europe/Rome");
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String[] OVERVIEW_FIELDS = {"contract-type-it", "contract-type-de", "cardid", "cnumber",
			"card-balance-status", "balance", "contract-holder"};
	private static final String[] CARD_FIELDS = {"contract-number", "payment-method-type", "payments-active",
			"contract-type-it", "contract-type-de", "cnumber", "card-expire", "valid", "card-balance-status",
			"card-status-code", "card-status-message-it", "card-status-message-de", "card-status-invalidated",
			"bonus-km", "balance", "fare-type", "fare-level"};
	private static final String[] TRIP_FLAGS = {"cancelled", "checkout_missing", "nightliner", "abroad",
			"reduced_fare", "fixed_fare", "animals", "bikes"};
	private static final String[] TRAVEL_FLAGS = {"night", "night24", "oebb_vorteilscard", "checkout_missing",
			"bikes", "bike24", "animals", "fixed_fare", "trip_cost_modifier"};

	private static JsonObject data;
	private static final Map<String, JsonObject> cards = new HashMap<>();
	private static final Map<String, List<JsonObject>> trips = new HashMap<>();
	private static final Map<String, List<JsonObject>> travels = new HashMap<>();
	/** Request token to {secret, verifier, user}; verifier and user are set once the person signed in. */
	private static final Map<String, String[]> requestTokens = new HashMap<>();
	/** Access token to user name. */
	private static final Map<String, String> accessTokens = new HashMap<>();

	/**
	 * Starts the server once per JVM and (re)loads the data file, so every call begins from the
	 * file's data. Robolectric loads a copy of this class per sandbox: the server is kept in the
	 * system properties, where every copy finds it, and the copy that called start() last answers
	 * (with its data, tokens and test hooks). When another JVM holds the port, that one answers.
	 */
	public static synchronized void start() {
		load();
		HttpsServer server = (HttpsServer) System.getProperties().get(SERVER_PROPERTY);
		if (server != null) {
			server.removeContext("/");
		} else {
			try {
				server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			} catch (BindException e) {
				return;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			serve(server);
			System.getProperties().put(SERVER_PROPERTY, server);
		}
		silent = false;
		server.createContext("/", WebService::answer);
	}

	private static void serve(HttpsServer server) {
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(KEY_STORE)) {
				keyStore.load(in, KEY_STORE_PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
			keys.init(keyStore, KEY_STORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			// The TLS provider's classes set themselves up now, with the providers of this moment:
			// Conscrypt, which Robolectric installs first for each test, would break the JDK's later.
			ssl.createSSLEngine();
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task, "WebService");
				thread.setDaemon(true);
				return thread;
			}));
			// Threads take the daemon flag of their creator: started from a daemon thread, the
			// server's dispatcher does not keep the JVM alive.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The person's part of the login: opens the authorize page given by the app and submits the
	 * credentials there, as typed into its form. Returns the oauth-app://callback URL the page
	 * redirects to, or null when the page refuses.
	 */
	public static String signIn(String authorizeUrl, String user, String password) {
		try {
			HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl).openConnection();
			if (page.getResponseCode() != 200) {
				return null;
			}
			page.getInputStream().readAllBytes();
			String token = query(URI.create(authorizeUrl).getRawQuery()).get("oauth_token");
			HttpURLConnection form = (HttpURLConnection) URI.create(authorizeUrl).resolve("/oauth/authorize").toURL().openConnection();
			form.setInstanceFollowRedirects(false);
			form.setRequestMethod("POST");
			form.setDoOutput(true);
			form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = form.getOutputStream()) {
				out.write(("oauth_token=" + encode(token) + "&username=" + encode(user) + "&password=" + encode(password))
						.getBytes(StandardCharsets.UTF_8));
			}
			String location = form.getHeaderField("Location");
			return form.getResponseCode() == 302 && location != null && location.startsWith(CALLBACK) ? location : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A new trip dated now on that card (newest first), so the update check finds it. */
	public static synchronized void addTrip(String cnumber) {
		JsonObject route = route(cards.get(cnumber).getAsJsonObject("trips").getAsJsonArray("routes").get(0).getAsInt());
		// The app asks for updates since whole seconds: the trip ends at the next whole second, so
		// it counts as after any sync made up to now.
		LocalDateTime end = LocalDateTime.now(ZONE).withNano(0).plusSeconds(1);
		trips.get(cnumber).add(0, trip(route, end.minusMinutes(route.get("minutes").getAsLong())));
	}

	/** The operator changes the card's recharge bounds (a run's step between two requests). */
	public static synchronized void rechargeBounds(String cnumber, double min, double max) {
		cards.get(cnumber).getAsJsonObject("recharge").addProperty("min-amount", min);
		cards.get(cnumber).getAsJsonObject("recharge").addProperty("max-amount", max);
	}

	/** While silent, the server takes requests and answers none (a server that does not answer in time). */
	public static void silent(boolean quiet) {
		silent = quiet;
	}

	private static volatile boolean silent;

	private static void answer(HttpExchange exchange) throws IOException {
		for (int i = 0; silent && i < 300; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		handle(exchange);
	}

	/** The card's current balance. */
	public static synchronized double balance(String cnumber) {
		return cards.get(cnumber).get("balance").getAsDouble();
	}

	private static void load() {
		try (FileReader reader = new FileReader(DATA_FILE, StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		cards.clear();
		trips.clear();
		travels.clear();
		requestTokens.clear();
		accessTokens.clear();
		for (JsonElement element : data.getAsJsonArray("cards")) {
			JsonObject card = element.getAsJsonObject();
			String cnumber = card.get("cnumber").getAsString();
			cards.put(cnumber, card);
			trips.put(cnumber, trips(card.getAsJsonObject("trips")));
			travels.put(cnumber, travels(card));
		}
	}

	/** Trip i (newest first) takes the routes in turn and starts every-hours before trip i-1. */
	private static List<JsonObject> trips(JsonObject spec) {
		List<JsonObject> list = new ArrayList<>();
		JsonArray routes = spec.getAsJsonArray("routes");
		LocalDateTime newest = LocalDateTime.parse(spec.get("newest").getAsString(), DATE);
		for (int i = 0; i < spec.get("count").getAsInt(); i++) {
			list.add(trip(route(routes.get(i % routes.size()).getAsInt()), newest.minusHours(i * spec.get("every-hours").getAsLong())));
		}
		return list;
	}

	/**
	 * Travel i (newest first) takes the journeys in turn: its legs are trips on those routes, each
	 * leaving 8 minutes after the one before arrives. Distance, cost (at the card's fare), via
	 * stops and fare level follow from the legs and the card.
	 */
	private static List<JsonObject> travels(JsonObject card) {
		List<JsonObject> list = new ArrayList<>();
		JsonObject spec = card.getAsJsonObject("travels");
		JsonObject fareLevel = card.getAsJsonObject("fare-level");
		JsonArray journeys = spec.getAsJsonArray("journeys");
		LocalDateTime newest = LocalDateTime.parse(spec.get("newest").getAsString(), DATE);
		for (int i = 0; i < spec.get("count").getAsInt(); i++) {
			LocalDateTime time = newest.minusHours(i * spec.get("every-hours").getAsLong());
			JsonArray legs = new JsonArray();
			JsonArray via = new JsonArray();
			double km = 0;
			for (JsonElement leg : journeys.get(i % journeys.size()).getAsJsonArray()) {
				JsonObject trip = trip(route(leg.getAsInt()), time);
				if (legs.size() > 0) {
					via.add(trip.get("from_node_name_it").getAsString() + " ## " + trip.get("from_node_name_de").getAsString());
				}
				legs.add(trip);
				km += trip.get("distance").getAsDouble();
				time = LocalDateTime.parse(trip.get("to_time").getAsString(), DATE).plusMinutes(8);
			}
			JsonObject first = legs.get(0).getAsJsonObject();
			JsonObject last = legs.get(legs.size() - 1).getAsJsonObject();
			JsonObject travel = new JsonObject();
			for (String end : new String[] {"from_node_id", "from_node_name_it", "from_node_name_de", "from_time"}) {
				travel.add(end, first.get(end));
			}
			for (String end : new String[] {"to_node_id", "to_node_name_it", "to_node_name_de", "to_time", "create_time"}) {
				travel.add(end, last.get(end));
			}
			travel.add("via", via);
			travel.addProperty("bonus_km", Math.round(km * 10) / 10.0);
			travel.addProperty("cost", Math.round(km * fareLevel.get("fare").getAsDouble() * 100) / 100.0);
			travel.addProperty("levels", fareLevel.get("fare-level-id").getAsString());
			JsonObject fare = new JsonObject();
			fare.add("fare_level_id", fareLevel.get("fare-level-id"));
			fare.add("fare_level_name_it", fareLevel.get("fare-level-name-it"));
			fare.add("fare_level_name_de", fareLevel.get("fare-level-name-de"));
			JsonArray fares = new JsonArray();
			fares.add(fare);
			travel.add("fare_levels", fares);
			for (String flag : TRAVEL_FLAGS) {
				travel.addProperty(flag, 0);
			}
			travel.add("trips", legs);
			list.add(travel);
		}
		return list;
	}

	private static JsonObject route(int index) {
		return data.getAsJsonArray("routes").get(index).getAsJsonObject();
	}

	/** A trip on the route leaving at from; the service records it when it ends. */
	private static JsonObject trip(JsonObject route, LocalDateTime from) {
		JsonObject trip = new JsonObject();
		for (String end : new String[] {"from", "to"}) {
			JsonArray names = data.getAsJsonObject("nodes").getAsJsonArray(route.get(end).getAsString());
			trip.add(end + "_node_id", route.get(end));
			trip.add(end + "_node_name_it", names.get(0));
			trip.add(end + "_node_name_de", names.get(1));
		}
		String to = DATE.format(from.plusMinutes(route.get("minutes").getAsLong()));
		trip.addProperty("from_time", DATE.format(from));
		trip.addProperty("to_time", to);
		trip.addProperty("create_time", to);
		for (String flag : TRIP_FLAGS) {
			trip.addProperty(flag, 0);
		}
		for (String key : new String[] {"distance", "transport_type", "transport_id", "line_id", "direction"}) {
			trip.add(key, route.get(key));
		}
		return trip;
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
			if (path.equals("/oauth/request_token")) {
				requestToken(exchange, oauth);
			} else if (path.equals("/oauth/authorize")) {
				authorize(exchange);
			} else if (path.equals("/oauth/access_token")) {
				accessToken(exchange, oauth);
			} else if (path.startsWith(API)) {
				String user = accessTokens.get(oauth.get("oauth_token"));
				if (user == null || !consumerKey().equals(oauth.get("oauth_consumer_key"))) {
					error(exchange, 401, "Token di accesso non valido", "Ungültiges Zugriffstoken");
				} else {
					api(exchange, user, path.substring(API.length()).split("/"), query(exchange.getRequestURI().getRawQuery()));
				}
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} finally {
			exchange.close();
		}
	}

	private static void requestToken(HttpExchange exchange, Map<String, String> oauth) throws IOException {
		if (!consumerKey().equals(oauth.get("oauth_consumer_key")) || oauth.get("oauth_callback") == null) {
			send(exchange, 401, "text/plain", "Unknown consumer");
			return;
		}
		String token = random();
		String secret = random();
		requestTokens.put(token, new String[] {secret, null, null});
		send(exchange, 200, "application/x-www-form-urlencoded",
				"oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	/** GET shows the login form; POST checks the typed credentials and redirects to the callback. */
	private static void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> form = query(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST")) {
			form.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String token = form.get("oauth_token");
		String[] request = token == null ? null : requestTokens.get(token);
		if (request == null) {
			send(exchange, 401, "text/html; charset=utf-8", page("Richiesta non valida / Ungültige Anfrage", ""));
		} else if (exchange.getRequestMethod().equals("GET")) {
			send(exchange, 200, "text/html; charset=utf-8", page("Accesso / Anmeldung",
					"<form method=\"post\" action=\"/oauth/authorize\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
					+ "<p><input name=\"username\" placeholder=\"Utente / Benutzer\"></p>"
					+ "<p><input name=\"password\" type=\"password\" placeholder=\"Password / Passwort\"></p>"
					+ "<p><button type=\"submit\">OK</button></p></form>"));
		} else if (user(form.get("username")) == null
				|| !user(form.get("username")).get("password").getAsString().equals(form.get("password"))) {
			send(exchange, 401, "text/html; charset=utf-8", page("Accesso negato / Anmeldung abgelehnt",
					"<p>Utente o password errati. / Benutzer oder Passwort falsch.</p>"));
		} else {
			request[1] = random();
			request[2] = form.get("username");
			// An OAuth 1.0a server redirects to the oauth_callback that the client sent with its
			// request token, or shows the verifier for "oob"; this one always redirects to
			// CALLBACK, and requestToken only checks that some callback came.
			exchange.getResponseHeaders().set("Location", CALLBACK + "?oauth_token=" + token + "&oauth_verifier=" + request[1]);
			send(exchange, 302, "text/html; charset=utf-8", page("Accesso / Anmeldung", ""));
		}
	}

	private static void accessToken(HttpExchange exchange, Map<String, String> oauth) throws IOException {
		String[] request = requestTokens.get(oauth.get("oauth_token"));
		if (!consumerKey().equals(oauth.get("oauth_consumer_key")) || request == null || request[1] == null
				|| !request[1].equals(oauth.get("oauth_verifier"))) {
			send(exchange, 401, "text/plain", "Invalid request token or verifier");
			return;
		}
		requestTokens.remove(oauth.get("oauth_token"));
		String token = random();
		accessTokens.put(token, request[2]);
		send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + random());
	}

	/** The card API; every card named in the path must be one of the user's. */
	private static void api(HttpExchange exchange, String user, String[] path, Map<String, String> query) throws IOException {
		JsonObject values = new JsonObject();
		if (path.length == 2 && path[0].equals("person") && path[1].equals("00")) {
			JsonObject person = user(user).getAsJsonObject("person");
			values.addProperty("codfisc", person.get("codfisc").getAsString());
			values.addProperty("name", person.get("name").getAsString() + " " + person.get("surname").getAsString());
			JsonArray tickets = new JsonArray();
			for (JsonElement cnumber : user(user).getAsJsonArray("cards")) {
				tickets.add(pick(cards.get(cnumber.getAsString()), OVERVIEW_FIELDS));
			}
			values.add("tickets", tickets);
			success(exchange, values);
			return;
		}
		String field = path.length < 2 ? null
				: path[0].equals("tickets") ? "cnumber" : path[0].equals("cards") ? "cardid" : path[0].equals("contract") ? "contract-number" : null;
		if (field == null || path.length > 3 || (path.length == 2 && !path[0].equals("tickets"))) {
			error(exchange, 404, "Risorsa sconosciuta", "Unbekannte Ressource");
			return;
		}
		JsonObject card = null;
		for (JsonElement cnumber : user(user).getAsJsonArray("cards")) {
			JsonObject mine = cards.get(cnumber.getAsString());
			if (mine.get(field).getAsString().equals(path[1])) {
				card = mine;
			}
		}
		if (card == null) {
			error(exchange, 403, "La tessera non appartiene a questo utente", "Die Karte gehört nicht zu diesem Benutzer");
			return;
		}
		String cnumber = card.get("cnumber").getAsString();
		JsonObject recharge = card.getAsJsonObject("recharge");
		String resource = path[0] + "/" + (path.length == 2 ? "" : path[2]);
		switch (resource) {
		case "tickets/":
			JsonObject info = pick(card, CARD_FIELDS);
			for (Map.Entry<String, JsonElement> entry : user(user).getAsJsonObject("person").entrySet()) {
				info.add(entry.getKey(), entry.getValue());
			}
			values.add("contract-card-info", info);
			break;
		case "tickets/trips":
		case "tickets/travels":
			List<JsonObject> list = path[2].equals("trips") ? trips.get(cnumber) : travels.get(cnumber);
			int start = Math.max(0, Math.min(list.size(), number(query.get("start_index"), 0)));
			int end = Math.max(start, Math.min(list.size(), start + number(query.get("limit"), 50)));
			JsonArray page = new JsonArray();
			list.subList(start, end).forEach(page::add);
			values.add(path[2], page);
			break;
		case "tickets/updates":
			Instant since;
			try {
				since = OffsetDateTime.parse(query.getOrDefault("since", "")).toInstant();
			} catch (RuntimeException e) {
				error(exchange, 400, "Data non valida", "Ungültiges Datum");
				return;
			}
			values.addProperty("new_trips", countAfter(trips.get(cnumber), since));
			values.addProperty("new_travels", countAfter(travels.get(cnumber), since));
			break;
		case "cards/checkkey":
			values.addProperty("checkkey", card.has("key") ? card.get("key").getAsString() : "");
			break;
		case "contract/recharge":
			values = recharge;
			break;
		case "contract/BT.token":
			values.addProperty("token", random());
			break;
		case "contract/BT.recharge_result":
			double amount;
			try {
				amount = Double.parseDouble(query.getOrDefault("amount", ""));
			} catch (NumberFormatException e) {
				amount = Double.NaN;
			}
			if (!recharge.get("allowed").getAsBoolean()) {
				error(exchange, 403, "Ricarica non consentita per questo contratto", "Aufladen für diesen Vertrag nicht erlaubt");
				return;
			}
			if (query.getOrDefault("nonce", "").isEmpty() || !(amount >= recharge.get("min-amount").getAsDouble())
					|| !(amount <= recharge.get("max-amount").getAsDouble())) {
				error(exchange, 400, "Pagamento rifiutato: importo o metodo di pagamento non valido",
						"Zahlung abgelehnt: ungültiger Betrag oder ungültige Zahlungsart");
				return;
			}
			card.addProperty("balance", Math.round((card.get("balance").getAsDouble() + amount) * 100) / 100.0);
			values.addProperty("bt-payment-instrument-type", "credit_card");
			values.addProperty("transaction-amount", amount);
			values.addProperty("contract", card.get("contract-number").getAsString());
			values.addProperty("ticket-number", cnumber);
			break;
		default:
			error(exchange, 404, "Risorsa sconosciuta", "Unbekannte Ressource");
			return;
		}
		success(exchange, values);
	}

	private static int countAfter(List<JsonObject> list, Instant since) {
		int count = 0;
		for (JsonObject item : list) {
			if (LocalDateTime.parse(item.get("create_time").getAsString(), DATE).atZone(ZONE).toInstant().isAfter(since)) {
				count++;
			}
		}
		return count;
	}

	private static JsonObject pick(JsonObject from, String[] fields) {
		JsonObject to = new JsonObject();
		for (String field : fields) {
			to.add(field, from.get(field));
		}
		return to;
	}

	private static JsonObject user(String name) {
		for (JsonElement user : data.getAsJsonArray("users")) {
			if (user.getAsJsonObject().get("username").getAsString().equals(name)) {
				return user.getAsJsonObject();
			}
		}
		return null;
	}

	private static String consumerKey() {
		return data.getAsJsonObject("consumer").get("key").getAsString();
	}

	private static Map<String, String> oauthParams(String header) {
		Map<String, String> params = new HashMap<>();
		// OAuth 1.0a also lets a client send these parameters in the form body or the query
		// string; this reads them from the Authorization header only, so a request that sends them
		// the other ways gets 401.
		if (header != null && header.startsWith("OAuth ")) {
			Matcher matcher = OAUTH_PARAM.matcher(header);
			while (matcher.find()) {
				params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Map<String, String> query(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static int number(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String encode(String text) {
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
	}

	private static String random() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
	}

	/** A success is {"status": "", "values": {...}}: the status the app checks is the empty string. */
	private static void success(HttpExchange exchange, JsonObject values) throws IOException {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "");
		answer.add("values", values);
		send(exchange, 200, "application/json; charset=utf-8", answer.toString());
	}

	private static void error(HttpExchange exchange, int code, String it, String de) throws IOException {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "error");
		answer.addProperty("error-code", code);
		answer.addProperty("error-message-it", it);
		answer.addProperty("error-message-de", de);
		send(exchange, code, "application/json; charset=utf-8", answer.toString());
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
