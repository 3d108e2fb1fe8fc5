/*
 * STAND-IN, for starting the program and for its tests only: the API gateway that, in production, commands the
 * machines that back up, restore, export and delete data. Nothing is backed up or restored here: it checks the bearer
 * token, checks each request's fields, keeps the backups, restores, exports, deletions and capacity-savings settings it
 * was asked for in memory, and answers in the shape the program's callers read (unified client BackupServiceImpl and
 * RestoreServiceImpl, CapacitySavingsScheduleServiceImpl, DataAgingServiceImpl, ExternalAPIServiceImpl). Every request
 * is recorded (method, path, query, headers, body).
 * Tokens: an RS256 JWT signed by the identity stand-in (client credentials at login.microsoftonline.com/{tenant}/
 * oauth2/v2.0/token); its keys are read from https://login.microsoftonline.com/{tid}/discovery/v2.0/keys, so the JVM
 * needs the stand-in's hosts file and trust store (stubs/certs.sh), as the program's does.
 *
 * Start: java -cp <test classes + test classpath> stubs.GatewayStandIn [port=8090] [bind=127.0.0.1]
 *        or GatewayStandIn.start(port) / stop() in a test; the cloud's stored ApiGateWayProperties.gateWayUrl is
 *        http://127.0.0.1:{port}.
 * Seed / read (no token): GET /_standin/requests, POST /_standin/reset, POST /_standin/folders/{cloudName} (JSON array),
 *        POST /_standin/storagefull/{cloudName}?full=true|false; or the public Java methods below.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The stand-in API gateway: a plain HTTP server with the gateway's routes, its in-memory state and the record of
 * every request it was sent.
 */
public final class GatewayStandIn {

	static final ObjectMapper JSON = new ObjectMapper();

	private static final String KEYS_URL = "https://login.microsoftonline.com/%s/discovery/v2.0/keys";

	/** Signed download links stay valid this long. */
	private static final long LINK_SECONDS = 3600;

	/** One request as the gateway received it. */
	public static final class Recorded {
		public final String method;
		/** The path as sent (still percent-encoded). */
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		public final String body;
		/** The status it was answered with. */
		public volatile int status;

		Recorded(String method, String path, String query, Map<String, List<String>> headers, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		public JsonNode json() {
			try {
				return JSON.readTree(body);
			} catch (IOException e) {
				throw new IllegalStateException("Body is not JSON: " + body, e);
			}
		}

		ObjectNode toJson() {
			ObjectNode n = JSON.createObjectNode();
			n.put("method", method).put("path", path).put("query", query).put("status", status).put("body", body);
			n.set("headers", JSON.valueToTree(headers));
			return n;
		}
	}

	/** A restore or export the gateway was asked for (POST /restore). */
	public static final class Restore {
		public final String batchId;
		public final ObjectNode request;
		public final long createdAt;

		Restore(String batchId, ObjectNode request, long createdAt) {
			this.batchId = batchId;
			this.request = request;
			this.createdAt = createdAt;
		}

		String type() {
			return request.path("restoreType").asText();
		}
	}

	private final List<Recorded> requests = new ArrayList<>();
	private final List<ObjectNode> backups = new ArrayList<>();
	private final Map<String, Restore> restores = new LinkedHashMap<>();
	private final List<ObjectNode> deletions = new ArrayList<>();
	private final Map<String, ArrayNode> folders = new HashMap<>();
	private final Map<String, Boolean> storageFull = new HashMap<>();
	/** cloud name -> product -> {"scheduled", "decommissioned", "timeZone"}. */
	private final Map<String, Map<String, ObjectNode>> capacitySavings = new HashMap<>();
	private final Map<String, PublicKey> keys = new HashMap<>();
	private final byte[] linkKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private HttpServer server;
	private ExecutorService pool;
	private volatile boolean log = Boolean.getBoolean("standin.log");

	private GatewayStandIn() {
	}

	/** Starts on 127.0.0.1 and the given port (0: any free port). */
	public static GatewayStandIn start(int port) throws IOException {
		return start("127.0.0.1", port);
	}

	public static GatewayStandIn start(String bindAddress, int port) throws IOException {
		GatewayStandIn s = new GatewayStandIn();
		s.server = HttpServer.create(new InetSocketAddress(bindAddress, port), 64);
		s.pool = IdentityStandIn.daemonPool("gateway-stand-in");
		s.server.setExecutor(s.pool);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The value for ApiGateWayProperties.gateWayUrl. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Arguments: [port (8090)] [bind address (127.0.0.1)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		String bind = args.length > 1 ? args[1] : "127.0.0.1";
		GatewayStandIn s = start(bind, port);
		s.log = true;
		System.out.println("gateway stand-in listening on http://" + bind + ":" + s.port() + " (records under /_standin/requests)");
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ what tests read and seed

	/** Every request received so far, oldest first. */
	public synchronized List<Recorded> requests() {
		return new ArrayList<>(requests);
	}

	/** The requests received with this method and path. */
	public synchronized List<Recorded> requests(String method, String path) {
		return requests.stream().filter(r -> r.method.equalsIgnoreCase(method) && r.path.equals(path)).toList();
	}

	/** The accepted backup requests (their JSON bodies plus "backupId"). */
	public synchronized List<ObjectNode> backups() {
		return backups.stream().map(ObjectNode::deepCopy).toList();
	}

	public synchronized Restore restore(String batchId) {
		return restores.get(batchId);
	}

	/** The accepted delete requests. */
	public synchronized List<ObjectNode> deletions() {
		return deletions.stream().map(ObjectNode::deepCopy).toList();
	}

	/** The capacity-savings state of a cloud's product ({"scheduled", "decommissioned", "timeZone"}), or null. */
	public synchronized ObjectNode capacitySavings(String cloudName, String product) {
		ObjectNode n = capacitySavings.getOrDefault(cloudName, Map.of()).get(product);
		return n == null ? null : n.deepCopy();
	}

	/** The mail folders POST /restore/folders answers for the cloud (a JSON array of folder objects). */
	public synchronized void putMailFolders(String cloudName, String jsonArray) {
		JsonNode n = parse(jsonArray);
		if (!n.isArray()) {
			throw new IllegalArgumentException("Mail folders must be a JSON array");
		}
		folders.put(cloudName, (ArrayNode) n);
	}

	/** While set, backups of the cloud are refused with 507 (no storage left). */
	public synchronized void setStorageFull(String cloudName, boolean full) {
		storageFull.put(cloudName, full);
	}

	/** Forgets everything, records included. */
	public synchronized void reset() {
		requests.clear();
		backups.clear();
		restores.clear();
		deletions.clear();
		folders.clear();
		storageFull.clear();
		capacitySavings.clear();
	}

	// ------------------------------------------------------------------ HTTP plumbing

	/** Ends request handling early with the given answer. */
	private static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String errorCode;

		Refusal(int status, String errorCode, String message) {
			super(message, null, false, false);
			this.status = status;
			this.errorCode = errorCode;
		}
	}

	private record Answer(int status, String type, byte[] body) {
		static Answer json(int status, JsonNode n) {
			try {
				return new Answer(status, "application/json", JSON.writeValueAsBytes(n));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		static Answer text(int status, String s) {
			return new Answer(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange ex) {
		try {
			String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			byte[] raw;
			try (InputStream in = ex.getRequestBody()) {
				raw = in.readAllBytes();
			}
			Map<String, List<String>> headers = new LinkedHashMap<>();
			ex.getRequestHeaders().forEach((k, v) -> headers.put(k, List.copyOf(v)));
			Recorded rec = new Recorded(method, path, query, headers, new String(raw, StandardCharsets.UTF_8));
			Answer a;
			try {
				if (path.startsWith("/_standin")) {
					a = seeding(rec);
				} else {
					synchronized (this) {
						requests.add(rec);
					}
					authorize(rec);
					synchronized (this) {
						a = route(rec);
					}
				}
			} catch (Refusal r) {
				a = Answer.json(r.status, JSON.createObjectNode().put("errorCode", r.errorCode).put("message", r.getMessage()));
			} catch (Exception e) {
				a = Answer.json(500, JSON.createObjectNode().put("errorCode", "SERVER_ERROR").put("message", String.valueOf(e)));
			}
			rec.status = a.status;
			if (log) {
				System.out.println(method + " " + path + " -> " + a.status);
			}
			ex.getResponseHeaders().set("Content-Type", a.type);
			ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
			if (a.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(a.body);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private Answer seeding(Recorded r) {
		String[] s = r.path.substring(1).split("/");
		String what = s.length > 1 ? s[1] : "";
		if (what.equals("requests") && r.method.equals("GET")) {
			ArrayNode out = JSON.createArrayNode();
			requests().forEach(x -> out.add(x.toJson()));
			return Answer.json(200, out);
		}
		if (what.equals("reset") && r.method.equals("POST")) {
			reset();
			return Answer.json(200, JSON.createObjectNode().put("reset", true));
		}
		if (what.equals("folders") && s.length == 3 && r.method.equals("POST")) {
			putMailFolders(decode(s[2]), r.body);
			return Answer.json(200, JSON.createObjectNode().put("cloudName", decode(s[2])));
		}
		if (what.equals("storagefull") && s.length == 3 && r.method.equals("POST")) {
			boolean full = !"full=false".equals(r.query);
			setStorageFull(decode(s[2]), full);
			return Answer.json(200, JSON.createObjectNode().put("cloudName", decode(s[2])).put("storageFull", full));
		}
		throw new Refusal(404, "NOT_FOUND", "No such seeding path " + r.method + " " + r.path);
	}

	/** A valid RS256 token of the identity stand-in, not expired; else 401. */
	private void authorize(Recorded r) {
		String a = r.header("Authorization");
		if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) {
			throw new Refusal(401, "UNAUTHORIZED", "A bearer token is required");
		}
		String[] parts = a.substring(7).trim().split("\\.");
		if (parts.length != 3) {
			throw new Refusal(401, "UNAUTHORIZED", "The bearer token is not a JWT");
		}
		try {
			JsonNode header = JSON.readTree(Base64.getUrlDecoder().decode(parts[0]));
			JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
			if (!"RS256".equals(header.path("alg").asText())) {
				throw new Refusal(401, "UNAUTHORIZED", "Unsupported token algorithm");
			}
			PublicKey key = key(claims.path("tid").asText(), header.path("kid").asText());
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(key);
			sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!sig.verify(Base64.getUrlDecoder().decode(parts[2]))) {
				throw new Refusal(401, "UNAUTHORIZED", "Bad token signature");
			}
			if (claims.path("exp").asLong(0) <= Instant.now().getEpochSecond()) {
				throw new Refusal(401, "UNAUTHORIZED", "The token has expired");
			}
		} catch (Refusal e) {
			throw e;
		} catch (Exception e) {
			throw new Refusal(401, "UNAUTHORIZED", "Token not accepted: " + e.getMessage());
		}
	}

	/** The signing key with this id, read (again, when unknown) from the tenant's key set at the identity stand-in. */
	private PublicKey key(String tenant, String kid) throws Exception {
		synchronized (keys) {
			PublicKey k = keys.get(kid);
			if (k != null) {
				return k;
			}
			if (tenant.isEmpty() || !tenant.matches("[A-Za-z0-9._-]+")) {
				throw new IllegalArgumentException("The token names no tenant");
			}
			HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(String.format(KEYS_URL, tenant)))
					.timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
			if (res.statusCode() != 200) {
				throw new IllegalStateException("Key set answered " + res.statusCode());
			}
			KeyFactory rsa = KeyFactory.getInstance("RSA");
			for (JsonNode jwk : JSON.readTree(res.body()).path("keys")) {
				BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.path("n").asText()));
				BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.path("e").asText()));
				keys.put(jwk.path("kid").asText(), rsa.generatePublic(new RSAPublicKeySpec(n, e)));
			}
			k = keys.get(kid);
			if (k == null) {
				throw new IllegalArgumentException("Unknown signing key " + kid);
			}
			return k;
		}
	}

	private Answer route(Recorded r) {
		String p = r.path.replaceAll("/+$", "");
		List<String> s = new ArrayList<>();
		for (String seg : p.split("/")) {
			if (!seg.isEmpty()) {
				s.add(decode(seg));
			}
		}
		String key = r.method + " " + (s.isEmpty() ? "" : s.get(0));
		switch (key) {
		case "POST backup":
			return backup(body(r));
		case "POST restore":
			if (s.size() == 1) {
				return restore(body(r));
			}
			if (s.size() == 2 && s.get(1).equals("folders")) {
				return folders(body(r));
			}
			break;
		case "GET restore":
			if (s.size() == 3 && s.get(1).equals("eml")) {
				return eml(s.get(2));
			}
			if (s.size() == 4 && s.get(1).equals("pst")) {
				return pst(s.get(2), s.get(3));
			}
			break;
		case "POST capacitysavingsjob":
			if (s.size() == 2 && s.get(1).equals("schedule")) {
				return schedule(body(r));
			}
			if (s.size() == 2 && s.get(1).equals("initiate")) {
				return initiate(body(r));
			}
			break;
		case "POST delete":
			return delete(body(r));
		case "DELETE schedulejob":
			if (s.size() == 2 && s.get(1).equals("clear-cloud-config-registry-map-in-dispatcher")) {
				return clear("dispatcher", query(r.query), true);
			}
			break;
		case "DELETE clear-cloud-config-registry-map-in-UNI":
			return clear("UNI", query(r.query), false);
		case "POST destinationstorageconnectivity":
			return storageConnectivity(body(r));
		default:
			break;
		}
		throw new Refusal(404, "NOT_FOUND", "No route " + r.method + " " + r.path);
	}

	// ------------------------------------------------------------------ the gateway's routes

	/** POST /backup: BackupEvent {cloudName, deviceUUID, errorCode, cloudId, hostName, isFullBackup}. */
	private Answer backup(ObjectNode b) {
		String cloudName = required(b, "cloudName");
		required(b, "deviceUUID");
		if (Boolean.TRUE.equals(storageFull.get(cloudName))) {
			throw new Refusal(507, "INSUFFICIENT_STORAGE", "No storage left for the backups of " + cloudName);
		}
		ObjectNode kept = b.deepCopy();
		kept.put("backupId", UUID.randomUUID().toString());
		backups.add(kept);
		return Answer.json(202, JSON.createObjectNode().put("backupId", kept.get("backupId").asText()).put("status", "INITIATED"));
	}

	/** POST /restore: RestoreEventDto; answers the restore batch id as text. */
	private Answer restore(ObjectNode b) {
		required(b, "deviceID");
		required(b, "restoreType");
		String id = UUID.randomUUID().toString();
		restores.put(id, new Restore(id, b.deepCopy(), Instant.now().getEpochSecond()));
		return Answer.text(200, id);
	}

	/** GET /restore/eml/{id}: the signed link of an EML export. */
	private Answer eml(String id) {
		Restore x = restores.get(id);
		if (x == null || !x.type().equals("EML")) {
			throw new Refusal(404, "NOT_FOUND", "No EML export " + id);
		}
		return Answer.text(200, signedLink(x, "eml"));
	}

	/** GET /restore/pst/{cloudName}/{userName}: the signed links of the user's PST exports. */
	private Answer pst(String cloudName, String userName) {
		ArrayNode out = JSON.createArrayNode();
		for (Restore x : restores.values()) {
			if (x.type().endsWith("PST") && userName.equals(x.request.path("userName").asText())) {
				ObjectNode n = out.addObject();
				n.put("id", x.batchId);
				n.put("cloudName", cloudName);
				n.put("userName", userName);
				n.put("restoreType", x.type());
				n.put("fileName", x.batchId + ".pst");
				n.put("signedUrl", signedLink(x, "pst"));
				n.put("expiresAt", Instant.now().getEpochSecond() + LINK_SECONDS);
			}
		}
		return Answer.json(200, out);
	}

	/** POST /restore/folders: DriveFolderRequestDTO {cloudId, cloudName, hostName}; the cloud's mail folders. */
	private Answer folders(ObjectNode b) {
		String cloudName = required(b, "cloudName");
		ArrayNode f = folders.get(cloudName);
		return Answer.json(200, f == null ? JSON.createArrayNode() : f.deepCopy());
	}

	/** POST /capacitysavingsjob/schedule: {cloudName, products, shouldResume}. */
	private Answer schedule(ObjectNode b) {
		String cloudName = required(b, "cloudName");
		List<String> products = products(b);
		boolean resume = b.path("shouldResume").asBoolean(false);
		for (String product : products) {
			state(cloudName, product).put("scheduled", resume);
		}
		return Answer.text(200, "Capacity savings schedule " + (resume ? "resumed" : "paused") + " for " + products + " of " + cloudName);
	}

	/** POST /capacitysavingsjob/initiate: {hostName, cloudId, cloudName, timeZone, products, shouldDecommission}. */
	private Answer initiate(ObjectNode b) {
		String cloudName = required(b, "cloudName");
		required(b, "cloudId");
		List<String> products = products(b);
		boolean decommission = b.path("shouldDecommission").asBoolean(false);
		for (String product : products) {
			ObjectNode st = state(cloudName, product);
			st.put("decommissioned", decommission);
			st.put("timeZone", b.path("timeZone").asText(null));
		}
		return Answer.text(200, "Capacity savings job " + (decommission ? "initiated" : "stopped") + " for " + products + " of " + cloudName);
	}

	/** POST /delete: DeleteDto {cloudId, deviceUUID, host, type, userName}; drops the device's kept backups. */
	private Answer delete(ObjectNode b) {
		if (b.path("cloudId").asInt(0) <= 0) {
			throw new Refusal(400, "BAD_REQUEST", "cloudId is required");
		}
		String device = b.path("deviceUUID").asText("");
		if (device.isEmpty() && b.path("userName").asText("").isEmpty()) {
			throw new Refusal(400, "BAD_REQUEST", "deviceUUID or userName is required");
		}
		if (!device.isEmpty()) {
			backups.removeIf(x -> device.equals(x.path("deviceUUID").asText()) && x.path("cloudId").asInt() == b.path("cloudId").asInt());
		}
		deletions.add(b.deepCopy());
		return Answer.json(200, JSON.createObjectNode().put("status", "DELETION_SCHEDULED"));
	}

	/** DELETE .../clear-cloud-config-registry-map-in-{dispatcher|UNI}?cloudName[&cloudId]. */
	private Answer clear(String where, Map<String, String> q, boolean needsCloudId) {
		String cloudName = q.get("cloudName");
		if (cloudName == null || cloudName.isEmpty() || (needsCloudId && !q.getOrDefault("cloudId", "").matches("\\d+"))) {
			throw new Refusal(400, "BAD_REQUEST", needsCloudId ? "cloudName and cloudId are required" : "cloudName is required");
		}
		return Answer.text(200, "Cloud config registry map cleared in " + where + " for " + cloudName);
	}

	/** POST /destinationstorageconnectivity: CloudCredentialElement. */
	private Answer storageConnectivity(ObjectNode b) {
		required(b, "cloudName");
		required(b, "identity");
		required(b, "credential");
		return Answer.text(200, "Storage credential accepted for " + b.get("cloudName").asText());
	}

	// ------------------------------------------------------------------ helpers

	private ObjectNode state(String cloudName, String product) {
		return capacitySavings.computeIfAbsent(cloudName, k -> new LinkedHashMap<>()).computeIfAbsent(product, k -> JSON.createObjectNode());
	}

	private static List<String> products(ObjectNode b) {
		List<String> out = new ArrayList<>();
		b.path("products").forEach(n -> out.add(n.asText()));
		if (out.isEmpty()) {
			throw new Refusal(400, "BAD_REQUEST", "products is required");
		}
		return out;
	}

	/** A download link signed with this stand-in's key (HMAC over id and expiry). */
	private String signedLink(Restore x, String ext) {
		long expires = Instant.now().getEpochSecond() + LINK_SECONDS;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(linkKey, "HmacSHA256"));
			byte[] sig = mac.doFinal((x.batchId + "." + ext + ":" + expires).getBytes(StandardCharsets.UTF_8));
			return url() + "/exports/" + x.batchId + "." + ext + "?expires=" + expires + "&signature="
					+ Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static ObjectNode body(Recorded r) {
		JsonNode n;
		try {
			n = r.body.isBlank() ? null : JSON.readTree(r.body);
		} catch (IOException e) {
			throw new Refusal(400, "BAD_REQUEST", "The body is not JSON");
		}
		if (!(n instanceof ObjectNode)) {
			throw new Refusal(400, "BAD_REQUEST", "A JSON object body is required");
		}
		return (ObjectNode) n;
	}

	private static String required(ObjectNode b, String field) {
		String v = b.path(field).asText("");
		if (b.path(field).isNull() || v.isEmpty()) {
			throw new Refusal(400, "BAD_REQUEST", field + " is required");
		}
		return v;
	}

	private static JsonNode parse(String json) {
		try {
			return JSON.readTree(json);
		} catch (IOException e) {
			throw new IllegalArgumentException("Not JSON: " + e.getMessage());
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					out.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		return out;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
