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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

import stubs.IdentityStandIn.Fail;
import stubs.IdentityStandIn.Req;
import stubs.IdentityStandIn.Res;

/**
 * The stand-in API gateway: a plain HTTP server with the gateway's routes, its in-memory state and the record of
 * every request it was sent.
 */
public final class GatewayStandIn {

	private static final ObjectMapper JSON = Directory.JSON;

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

		Restore(String batchId, ObjectNode request) {
			this.batchId = batchId;
			this.request = request;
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
	private final Jwts tokens = new Jwts();
	private final byte[] linkKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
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
		JsonNode n = IdentityStandIn.parse(jsonArray);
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

	private void handle(HttpExchange ex) {
		try {
			Req r;
			try {
				r = new Req(ex);
			} catch (IllegalArgumentException e) {
				// a malformed percent-encoding in the path or query, which the routes below would meet in turn
				IdentityStandIn.send(ex, error(500, "SERVER_ERROR", String.valueOf(e)));
				return;
			}
			Map<String, List<String>> headers = new LinkedHashMap<>();
			r.headers.forEach((k, v) -> headers.put(k, List.copyOf(v)));
			Recorded rec = new Recorded(r.method, r.rawPath, r.rawQuery, headers, new String(r.body, StandardCharsets.UTF_8));
			Res a;
			try {
				if (r.rawPath.startsWith("/_standin")) {
					a = seeding(rec);
				} else {
					synchronized (this) {
						requests.add(rec);
					}
					authorize(r);
					synchronized (this) {
						a = route(r);
					}
				}
			} catch (Fail f) {
				a = f.res;
			} catch (Exception e) {
				a = error(500, "SERVER_ERROR", String.valueOf(e));
			}
			rec.status = a.status;
			if (log) {
				System.out.println(r.method + " " + r.rawPath + " -> " + a.status);
			}
			IdentityStandIn.send(ex, a);
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private Res seeding(Recorded r) {
		String[] s = r.path.substring(1).split("/");
		String what = s.length > 1 ? s[1] : "";
		if (what.equals("requests") && r.method.equals("GET")) {
			ArrayNode out = JSON.createArrayNode();
			requests().forEach(x -> out.add(x.toJson()));
			return json(200, out);
		}
		if (what.equals("reset") && r.method.equals("POST")) {
			reset();
			return json(200, JSON.createObjectNode().put("reset", true));
		}
		if (what.equals("folders") && s.length == 3 && r.method.equals("POST")) {
			putMailFolders(IdentityStandIn.decodePath(s[2]), r.body);
			return json(200, JSON.createObjectNode().put("cloudName", IdentityStandIn.decodePath(s[2])));
		}
		if (what.equals("storagefull") && s.length == 3 && r.method.equals("POST")) {
			boolean full = !"full=false".equals(r.query);
			setStorageFull(IdentityStandIn.decodePath(s[2]), full);
			return json(200, JSON.createObjectNode().put("cloudName", IdentityStandIn.decodePath(s[2])).put("storageFull", full));
		}
		throw refused(404, "NOT_FOUND", "No such seeding path " + r.method + " " + r.path);
	}

	/** A valid RS256 token of the identity stand-in, not expired; else 401. */
	private void authorize(Req r) {
		String token = r.bearer();
		if (token == null) {
			throw refused(401, "UNAUTHORIZED", "A bearer token is required");
		}
		try {
			tokens.verify(token, null);
		} catch (IllegalArgumentException e) {
			throw refused(401, "UNAUTHORIZED", e.getMessage());
		}
	}

	private Res route(Req r) {
		List<String> s = r.segs;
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
				return clear("dispatcher", query(r), true);
			}
			break;
		case "DELETE clear-cloud-config-registry-map-in-UNI":
			return clear("UNI", query(r), false);
		case "POST destinationstorageconnectivity":
			return storageConnectivity(body(r));
		default:
			break;
		}
		throw refused(404, "NOT_FOUND", "No route " + r.method + " " + r.rawPath);
	}

	// ------------------------------------------------------------------ the gateway's routes

	/** POST /backup: BackupEvent {cloudName, deviceUUID, errorCode, cloudId, hostName, isFullBackup}. */
	private Res backup(ObjectNode b) {
		String cloudName = required(b, "cloudName");
		required(b, "deviceUUID");
		if (Boolean.TRUE.equals(storageFull.get(cloudName))) {
			throw refused(507, "INSUFFICIENT_STORAGE", "No storage left for the backups of " + cloudName);
		}
		ObjectNode kept = b.deepCopy();
		kept.put("backupId", UUID.randomUUID().toString());
		backups.add(kept);
		return json(202, JSON.createObjectNode().put("backupId", kept.get("backupId").asText()).put("status", "INITIATED"));
	}

	/** POST /restore: RestoreEventDto; answers the restore batch id as text. */
	private Res restore(ObjectNode b) {
		required(b, "deviceID");
		required(b, "restoreType");
		String id = UUID.randomUUID().toString();
		restores.put(id, new Restore(id, b.deepCopy()));
		return text(200, id);
	}

	/** GET /restore/eml/{id}: the signed link of an EML export. */
	private Res eml(String id) {
		Restore x = restores.get(id);
		if (x == null || !x.type().equals("EML")) {
			throw refused(404, "NOT_FOUND", "No EML export " + id);
		}
		return text(200, signedLink(x, "eml"));
	}

	/** GET /restore/pst/{cloudName}/{userName}: the signed links of the user's PST exports. */
	private Res pst(String cloudName, String userName) {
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
		return json(200, out);
	}

	/** POST /restore/folders: DriveFolderRequestDTO {cloudId, cloudName, hostName}; the cloud's mail folders. */
	private Res folders(ObjectNode b) {
		String cloudName = required(b, "cloudName");
		ArrayNode f = folders.get(cloudName);
		return json(200, f == null ? JSON.createArrayNode() : f.deepCopy());
	}

	/** POST /capacitysavingsjob/schedule: {cloudName, products, shouldResume}. */
	private Res schedule(ObjectNode b) {
		String cloudName = required(b, "cloudName");
		List<String> products = products(b);
		boolean resume = b.path("shouldResume").asBoolean(false);
		for (String product : products) {
			state(cloudName, product).put("scheduled", resume);
		}
		return text(200, "Capacity savings schedule " + (resume ? "resumed" : "paused") + " for " + products + " of " + cloudName);
	}

	/** POST /capacitysavingsjob/initiate: {hostName, cloudId, cloudName, timeZone, products, shouldDecommission}. */
	private Res initiate(ObjectNode b) {
		String cloudName = required(b, "cloudName");
		required(b, "cloudId");
		List<String> products = products(b);
		boolean decommission = b.path("shouldDecommission").asBoolean(false);
		for (String product : products) {
			ObjectNode st = state(cloudName, product);
			st.put("decommissioned", decommission);
			st.put("timeZone", b.path("timeZone").asText(null));
		}
		return text(200, "Capacity savings job " + (decommission ? "initiated" : "stopped") + " for " + products + " of " + cloudName);
	}

	/** POST /delete: DeleteDto {cloudId, deviceUUID, host, type, userName}; drops the device's kept backups. */
	private Res delete(ObjectNode b) {
		if (b.path("cloudId").asInt(0) <= 0) {
			throw refused(400, "BAD_REQUEST", "cloudId is required");
		}
		String device = b.path("deviceUUID").asText("");
		if (device.isEmpty() && b.path("userName").asText("").isEmpty()) {
			throw refused(400, "BAD_REQUEST", "deviceUUID or userName is required");
		}
		if (!device.isEmpty()) {
			backups.removeIf(x -> device.equals(x.path("deviceUUID").asText()) && x.path("cloudId").asInt() == b.path("cloudId").asInt());
		}
		deletions.add(b.deepCopy());
		return json(200, JSON.createObjectNode().put("status", "DELETION_SCHEDULED"));
	}

	/** DELETE .../clear-cloud-config-registry-map-in-{dispatcher|UNI}?cloudName[&cloudId]. */
	private Res clear(String where, Map<String, String> q, boolean needsCloudId) {
		String cloudName = q.get("cloudName");
		if (cloudName == null || cloudName.isEmpty() || (needsCloudId && !q.getOrDefault("cloudId", "").matches("\\d+"))) {
			throw refused(400, "BAD_REQUEST", needsCloudId ? "cloudName and cloudId are required" : "cloudName is required");
		}
		return text(200, "Cloud config registry map cleared in " + where + " for " + cloudName);
	}

	/** POST /destinationstorageconnectivity: CloudCredentialElement. */
	private Res storageConnectivity(ObjectNode b) {
		required(b, "cloudName");
		required(b, "identity");
		required(b, "credential");
		return text(200, "Storage credential accepted for " + b.get("cloudName").asText());
	}

	// ------------------------------------------------------------------ helpers

	private ObjectNode state(String cloudName, String product) {
		return capacitySavings.computeIfAbsent(cloudName, k -> new LinkedHashMap<>()).computeIfAbsent(product, k -> JSON.createObjectNode());
	}

	private static List<String> products(ObjectNode b) {
		List<String> out = new ArrayList<>();
		b.path("products").forEach(n -> out.add(n.asText()));
		if (out.isEmpty()) {
			throw refused(400, "BAD_REQUEST", "products is required");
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

	private static ObjectNode body(Req r) {
		String text = new String(r.body, StandardCharsets.UTF_8);
		JsonNode n;
		try {
			n = text.isBlank() ? null : JSON.readTree(text);
		} catch (IOException e) {
			throw refused(400, "BAD_REQUEST", "The body is not JSON");
		}
		if (!(n instanceof ObjectNode)) {
			throw refused(400, "BAD_REQUEST", "A JSON object body is required");
		}
		return (ObjectNode) n;
	}

	private static String required(ObjectNode b, String field) {
		String v = b.path(field).asText("");
		if (b.path(field).isNull() || v.isEmpty()) {
			throw refused(400, "BAD_REQUEST", field + " is required");
		}
		return v;
	}

	/**
	 * The query fields; a '+' stays a '+' (the program's UriComponentsBuilder leaves a '+' in a query value unencoded,
	 * so it stands for itself), unlike IdentityStandIn.parseForm alone.
	 */
	private static Map<String, String> query(Req r) {
		return IdentityStandIn.parseForm(r.rawQuery == null ? null : r.rawQuery.replace("+", "%2B"));
	}

	private static Res json(int status, JsonNode n) {
		return IdentityStandIn.json(status, n, "application/json");
	}

	private static Res text(int status, String s) {
		return new Res(status, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	private static Res error(int status, String errorCode, String message) {
		return json(status, JSON.createObjectNode().put("errorCode", errorCode).put("message", message));
	}

	/** Ends request handling early with the gateway's error answer. */
	private static Fail refused(int status, String errorCode, String message) {
		return new Fail(error(status, errorCode, message));
	}
}
