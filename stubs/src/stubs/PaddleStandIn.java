/*
 * STAND-IN, for starting the program and for its tests only: the Paddle Billing API that the billing
 * handlers (PaddleController) call, over plain HTTP. Billing is not rebuilt: it keeps customers in memory and
 * takes no payment, so no customer ever has a subscription and every answer is the unpaid one: the
 * subscription list is empty, and a customer portal session links only the portal's general overview page
 * (no subscription links; naming a subscription is refused as not found). Every call needs the API key it was
 * started with ("Authorization: Bearer <key>").
 * The program reaches it through the stored PaddleDetails: paddleUrl = http://127.0.0.1:<port>, paddleApiKey.
 *
 * Start: java -cp <test classes + test classpath> stubs.PaddleStandIn [port=8091] [api key] [bind=127.0.0.1]
 *        or PaddleStandIn.start(bind, port, apiKey) / stop() in a test.
 * Seed:  POST /customers {"email": ..., "name": ...} (Paddle's own call) or addCustomer(email, name).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The stand-in Paddle Billing API: customers, their (always empty) subscription lists and portal sessions. */
public final class PaddleStandIn {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	/** A customer as Paddle keeps it. */
	private record Customer(String id, String email, String name, String createdAt) {
	}

	/** A portal session: which customer it opens the portal for. */
	private record Session(String id, String customerId) {
	}

	private final String apiKey;
	private final Map<String, Customer> customers = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private HttpServer server;

	private PaddleStandIn(String apiKey) {
		this.apiKey = apiKey;
	}

	public static PaddleStandIn start(String bindAddress, int port, String apiKey) throws IOException {
		if (apiKey == null || apiKey.isBlank()) {
			throw new IllegalArgumentException("an API key is needed");
		}
		PaddleStandIn s = new PaddleStandIn(apiKey);
		s.server = HttpServer.create(new InetSocketAddress(bindAddress, port), 64);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	/** Arguments: [port (8091)] [API key (pdl_standin_key)] [bind address (127.0.0.1)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		String key = args.length > 1 ? args[1] : "pdl_standin_key";
		String bind = args.length > 2 ? args[2] : "127.0.0.1";
		PaddleStandIn s = start(bind, port, key);
		System.out.println("Paddle stand-in listening on " + s.url() + " (store it as PaddleDetails.paddleUrl)");
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	public String url() {
		InetSocketAddress a = server.getAddress();
		return "http://" + a.getHostString() + ":" + a.getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a customer and returns its Paddle id (ctm_...). */
	public String addCustomer(String email, String name) {
		return create(email, name).id();
	}

	// ------------------------------------------------------------------ routing

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] body;
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			List<String> segs = new ArrayList<>();
			for (String s : ex.getRequestURI().getRawPath().split("/")) {
				if (!s.isEmpty()) {
					segs.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
				}
			}
			int[] status = new int[1];
			JsonNode answer;
			try {
				answer = route(ex, method, segs, query(ex.getRequestURI().getRawQuery()), body, status);
			} catch (Refusal r) {
				status[0] = r.status;
				answer = error(r.code, r.getMessage());
			}
			byte[] out = JSON.writeValueAsBytes(answer);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(status[0], out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
	}

	private JsonNode route(HttpExchange ex, String method, List<String> segs, Map<String, String> query, byte[] body,
			int[] status) {
		if (segs.size() == 2 && segs.get(0).equals("portal") && method.equals("GET")) {
			status[0] = 200;
			return portalPage(segs.get(1));
		}
		authenticate(ex.getRequestHeaders().getFirst("Authorization"));
		status[0] = 200;
		if (segs.size() == 1 && segs.get(0).equals("customers") && method.equals("POST")) {
			JsonNode in = parse(body);
			status[0] = 201;
			return wrap(render(create(in.path("email").asText(null), in.path("name").asText(null))));
		}
		if (segs.size() == 2 && segs.get(0).equals("customers") && method.equals("GET")) {
			return wrap(render(customer(segs.get(1))));
		}
		if (segs.size() == 3 && segs.get(0).equals("customers") && segs.get(2).equals("portal-sessions")
				&& method.equals("POST")) {
			status[0] = 201;
			return wrap(portalSession(ex, customer(segs.get(1)), parse(body)));
		}
		if (segs.size() == 1 && segs.get(0).equals("subscriptions") && method.equals("GET")) {
			return subscriptions(query);
		}
		throw new Refusal(404, "not_found", "No route for " + method + " /" + String.join("/", segs));
	}

	// ------------------------------------------------------------------ calls

	private void authenticate(String authorization) {
		if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)
				|| authorization.substring(7).isBlank()) {
			throw new Refusal(401, "authentication_missing", "Authentication header is missing or malformed");
		}
		if (!apiKey.equals(authorization.substring(7).trim())) {
			throw new Refusal(403, "forbidden", "The API key is not valid");
		}
	}

	private Customer create(String email, String name) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
			throw new Refusal(400, "invalid_field", "email is required and must be an email address");
		}
		String normalized = email.trim().toLowerCase(Locale.ROOT);
		for (Customer c : customers.values()) {
			if (c.email().equals(normalized)) {
				throw new Refusal(409, "customer_already_exists", "customer email conflicts with customer of id " + c.id());
			}
		}
		Customer c = new Customer(newId("ctm_"), normalized, name, Instant.now().toString());
		customers.put(c.id(), c);
		return c;
	}

	private Customer customer(String id) {
		Customer c = customers.get(id);
		if (c == null) {
			throw new Refusal(404, "entity_not_found", "Entity " + id + " not found");
		}
		return c;
	}

	/** No customer has a subscription, so the list is empty for any filter. */
	private JsonNode subscriptions(Map<String, String> query) {
		String ids = query.get("customer_id");
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!id.startsWith("ctm_")) {
					throw new Refusal(400, "invalid_field", "customer_id: " + id + " is not a customer id");
				}
			}
		}
		ObjectNode out = JSON.createObjectNode();
		out.putArray("data");
		ObjectNode meta = out.putObject("meta");
		meta.put("request_id", newId(""));
		ObjectNode page = meta.putObject("pagination");
		page.put("per_page", 50);
		page.put("has_more", false);
		page.put("estimated_total", 0);
		return out;
	}

	/** A session for the customer's portal; it can name no subscription, as the customer has none. */
	private ObjectNode portalSession(HttpExchange ex, Customer c, JsonNode in) {
		JsonNode named = in.path("subscription_ids");
		if (named.size() > 0) {
			throw new Refusal(404, "entity_not_found", "Entity " + named.get(0).asText() + " not found for customer " + c.id());
		}
		Session s = new Session(newId("cpls_"), c.id());
		sessions.put(s.id(), s);
		String host = ex.getRequestHeaders().getFirst("Host");
		ObjectNode out = JSON.createObjectNode();
		out.put("id", s.id());
		out.put("customer_id", c.id());
		ObjectNode urls = out.putObject("urls");
		urls.putObject("general").put("overview", "http://" + host + "/portal/" + s.id());
		urls.putArray("subscriptions");
		out.put("created_at", Instant.now().toString());
		return out;
	}

	/** The overview page a portal session links to. */
	private JsonNode portalPage(String sessionId) {
		Session s = sessions.get(sessionId);
		if (s == null) {
			throw new Refusal(404, "entity_not_found", "Portal session " + sessionId + " not found");
		}
		Customer c = customer(s.customerId());
		ObjectNode out = JSON.createObjectNode();
		out.put("customer", c.email());
		out.putArray("subscriptions");
		out.put("message", "No active subscription.");
		return out;
	}

	// ------------------------------------------------------------------ helpers

	private static ObjectNode render(Customer c) {
		ObjectNode n = JSON.createObjectNode();
		n.put("id", c.id());
		n.put("name", c.name());
		n.put("email", c.email());
		n.put("status", "active");
		n.put("created_at", c.createdAt());
		return n;
	}

	private static ObjectNode wrap(JsonNode data) {
		ObjectNode out = JSON.createObjectNode();
		out.set("data", data);
		out.putObject("meta").put("request_id", newId(""));
		return out;
	}

	private static ObjectNode error(String code, String detail) {
		ObjectNode out = JSON.createObjectNode();
		ObjectNode e = out.putObject("error");
		e.put("type", "request_error");
		e.put("code", code);
		e.put("detail", detail);
		out.putObject("meta").put("request_id", newId(""));
		return out;
	}

	private static JsonNode parse(byte[] body) {
		if (body.length == 0 || new String(body, StandardCharsets.UTF_8).isBlank()) {
			return JSON.createObjectNode();
		}
		try {
			return JSON.readTree(body);
		} catch (IOException e) {
			throw new Refusal(400, "bad_request", "Invalid JSON body: " + e.getMessage());
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw != null) {
			Arrays.stream(raw.split("&")).filter(p -> !p.isEmpty()).forEach(p -> {
				int eq = p.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8);
				out.put(k, eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
			});
		}
		return out;
	}

	private static String newId(String prefix) {
		StringBuilder b = new StringBuilder(prefix);
		for (int i = 0; i < 26; i++) {
			b.append(ID_CHARS[RANDOM.nextInt(ID_CHARS.length)]);
		}
		return b.toString();
	}

	/** A call refused with an HTTP status and a Paddle error code. */
	private static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Refusal(int status, String code, String detail) {
			super(detail);
			this.status = status;
			this.code = code;
		}
	}
}
