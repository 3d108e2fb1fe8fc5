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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.IdentityStandIn.Fail;
import stubs.IdentityStandIn.Req;
import stubs.IdentityStandIn.Res;

/** The stand-in Paddle Billing API: customers, their (always empty) subscription lists and portal sessions. */
public final class PaddleStandIn {

	private static final ObjectMapper JSON = Directory.JSON;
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
			Req r = new Req(ex);
			Res res;
			try {
				res = route(r);
			} catch (Fail f) {
				res = f.res;
			}
			IdentityStandIn.send(ex, res);
		}
	}

	private Res route(Req r) {
		List<String> segs = r.segs;
		String method = r.method;
		if (segs.size() == 2 && segs.get(0).equals("portal") && method.equals("GET")) {
			return answer(200, portalPage(segs.get(1)));
		}
		authenticate(r);
		if (segs.size() == 1 && segs.get(0).equals("customers") && method.equals("POST")) {
			JsonNode in = body(r);
			return answer(201, wrap(render(create(in.path("email").asText(null), in.path("name").asText(null)))));
		}
		if (segs.size() == 2 && segs.get(0).equals("customers") && method.equals("GET")) {
			return answer(200, wrap(render(customer(segs.get(1)))));
		}
		if (segs.size() == 3 && segs.get(0).equals("customers") && segs.get(2).equals("portal-sessions")
				&& method.equals("POST")) {
			return answer(201, wrap(portalSession(r, customer(segs.get(1)), body(r))));
		}
		if (segs.size() == 1 && segs.get(0).equals("subscriptions") && method.equals("GET")) {
			return answer(200, subscriptions(r.query));
		}
		throw refused(404, "not_found", "No route for " + method + " /" + String.join("/", segs));
	}

	// ------------------------------------------------------------------ calls

	private void authenticate(Req r) {
		String key = r.bearer();
		if (key == null || key.isBlank()) {
			throw refused(401, "authentication_missing", "Authentication header is missing or malformed");
		}
		if (!apiKey.equals(key)) {
			throw refused(403, "forbidden", "The API key is not valid");
		}
	}

	private Customer create(String email, String name) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
			throw refused(400, "invalid_field", "email is required and must be an email address");
		}
		String normalized = email.trim().toLowerCase(Locale.ROOT);
		for (Customer c : customers.values()) {
			if (c.email().equals(normalized)) {
				throw refused(409, "customer_already_exists", "customer email conflicts with customer of id " + c.id());
			}
		}
		Customer c = new Customer(newId("ctm_"), normalized, name, Instant.now().toString());
		customers.put(c.id(), c);
		return c;
	}

	private Customer customer(String id) {
		Customer c = customers.get(id);
		if (c == null) {
			throw refused(404, "entity_not_found", "Entity " + id + " not found");
		}
		return c;
	}

	/** No customer has a subscription, so the list is empty for any filter. */
	private JsonNode subscriptions(Map<String, String> query) {
		String ids = query.get("customer_id");
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!id.startsWith("ctm_")) {
					throw refused(400, "invalid_field", "customer_id: " + id + " is not a customer id");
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
	private ObjectNode portalSession(Req r, Customer c, JsonNode in) {
		JsonNode named = in.path("subscription_ids");
		if (named.size() > 0) {
			throw refused(404, "entity_not_found", "Entity " + named.get(0).asText() + " not found for customer " + c.id());
		}
		Session s = new Session(newId("cpls_"), c.id());
		sessions.put(s.id(), s);
		String host = r.header("Host");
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
			throw refused(404, "entity_not_found", "Portal session " + sessionId + " not found");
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

	/** The JSON body; none is an empty object. */
	private static JsonNode body(Req r) {
		if (new String(r.body, StandardCharsets.UTF_8).isBlank()) {
			return JSON.createObjectNode();
		}
		try {
			return r.json();
		} catch (IllegalArgumentException e) {
			throw refused(400, "bad_request", e.getMessage());
		}
	}

	private static Res answer(int status, JsonNode n) {
		return IdentityStandIn.json(status, n, "application/json");
	}

	/** Ends the call with a Paddle error: the HTTP status and a Paddle error code. */
	private static Fail refused(int status, String code, String detail) {
		return new Fail(answer(status, error(code, detail)));
	}

	private static String newId(String prefix) {
		StringBuilder b = new StringBuilder(prefix);
		for (int i = 0; i < 26; i++) {
			b.append(ID_CHARS[RANDOM.nextInt(ID_CHARS.length)]);
		}
		return b.toString();
	}
}
