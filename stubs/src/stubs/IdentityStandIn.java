/*
 * STAND-IN, for starting the program and for its tests only: one HTTPS server that plays the identity providers
 * the program calls (Microsoft identity platform and Graph, Okta, OneLogin, CrashPlan, Google OAuth and the
 * Admin Directory API). Nothing here talks to the real services. Sign-in pages are not rebuilt: it issues tokens
 * for the credentials and codes that were put into it, and serves the directory data put into it (users, groups,
 * members, group delta, memberOf, licences) with real filtering and paging. Data lives in memory only.
 * The JVM under test reaches it through -Djdk.net.hosts.file (every host -> 127.0.0.1) and trusts its certificate
 * through a trust store; see stubs/certs.sh.
 *
 * Start: java -cp <test classes + test classpath> stubs.IdentityStandIn [port=443] [key store] [password] [bind=127.0.0.1]
 *        or IdentityStandIn.start(port, keyStorePath, password) / stop() in a test.
 * Seed:  POST https://localhost/_standin/{microsoft|okta|onelogin|google|crashplan}/{tenant id | host | domain}/
 *        clients | users | groups | groups/{key}/members | codes | apitokens (Okta) | serviceaccounts (Google) | skus,
 *        DELETE .../users/{key}, .../groups/{key}, .../groups/{key}/members/{userKey}, .../tokens; POST /_standin/reset;
 *        or the same through the public Java methods below.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.Directory.Client;
import stubs.Directory.Grant;
import stubs.Directory.Kind;
import stubs.Directory.Realm;
import stubs.Directory.ServiceAccount;

/**
 * The stand-in identity server: starts the HTTPS listener, routes each request by its Host header to the
 * provider it plays, and offers the seeding API (over HTTP under /_standin/ and as Java methods).
 */
public final class IdentityStandIn {

	static final String GRAPH_RESOURCE = "https://graph.microsoft.com";

	private final Directory directory = new Directory();
	private final MicrosoftApi microsoft = new MicrosoftApi(directory);
	private final OtherApis others = new OtherApis(directory);
	private HttpsServer server;
	private ExecutorService pool;
	/** Prints one line per request ("METHOD host path -> status"); on for main(), else with -Dstandin.log=true. */
	private volatile boolean log = Boolean.getBoolean("standin.log");

	private IdentityStandIn() {
	}

	/** Starts the stand-in on 127.0.0.1 and the given port with the PKCS12 key store made by certs.sh. */
	public static IdentityStandIn start(int port, String keyStorePath, char[] password) throws IOException {
		return start("127.0.0.1", port, keyStorePath, password);
	}

	public static IdentityStandIn start(String bindAddress, int port, String keyStorePath, char[] password) throws IOException {
		IdentityStandIn s = new IdentityStandIn();
		s.server = httpsServer(bindAddress, port, keyStorePath, password);
		s.pool = daemonPool("identity-stand-in");
		s.server.setExecutor(s.pool);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	/** An HTTPS server with the certificate of the PKCS12 key store (made by stubs/certs.sh). */
	static HttpsServer httpsServer(String bindAddress, int port, String keyStorePath, char[] password) throws IOException {
		try (InputStream in = new FileInputStream(keyStorePath)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(bindAddress, port), 128);
			server.setHttpsConfigurator(new HttpsConfigurator(ctx));
			return server;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot set up TLS from " + keyStorePath + ": " + e.getMessage(), e);
		}
	}

	/** The daemon threads that serve the requests of one stand-in. */
	static ExecutorService daemonPool(String name) {
		return Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Arguments: [port (443)] [key store (standin-keystore.p12)] [password (changeit)] [bind address (127.0.0.1)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		String keyStore = args.length > 1 ? args[1] : "standin-keystore.p12";
		String password = args.length > 2 ? args[2] : "changeit";
		String bind = args.length > 3 ? args[3] : "127.0.0.1";
		IdentityStandIn s = start(bind, port, keyStore, password.toCharArray());
		s.log = true;
		System.out.println("identity stand-in listening on https://" + bind + ":" + s.port() + " (seeding API under /_standin/)");
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ HTTP plumbing

	/** One incoming request, read fully. */
	static final class Req {
		final String method;
		final String host;
		final String hostAndPort;
		final String rawPath;
		final String rawQuery;
		final List<String> segs = new ArrayList<>();
		final Map<String, String> query = new LinkedHashMap<>();
		final Headers headers;
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String h = ex.getRequestHeaders().getFirst("Host");
			if (h == null) {
				h = "localhost";
			}
			hostAndPort = h.toLowerCase(Locale.ROOT);
			if (h.startsWith("[")) {
				h = h.substring(0, h.indexOf(']') + 1);
			} else if (h.contains(":")) {
				h = h.substring(0, h.indexOf(':'));
			}
			host = h.toLowerCase(Locale.ROOT);
			rawPath = ex.getRequestURI().getRawPath();
			rawQuery = ex.getRequestURI().getRawQuery();
			for (String s : rawPath.split("/")) {
				if (!s.isEmpty()) {
					segs.add(decodePath(s));
				}
			}
			query.putAll(parseForm(rawQuery));
			headers = ex.getRequestHeaders();
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
		}

		String header(String name) {
			return headers.getFirst(name);
		}

		/** The token after "Bearer " (any case), or null. */
		String bearer() {
			return credential("bearer");
		}

		/** client_id and client_secret from Basic auth, else from these form fields. */
		String[] clientCredentials(Map<String, String> form) {
			String basic = credential("basic");
			if (basic != null) {
				String[] pair = new String(Base64.getDecoder().decode(basic), StandardCharsets.UTF_8).split(":", 2);
				return new String[] { parseForm("a=" + pair[0]).get("a"), pair.length > 1 ? parseForm("a=" + pair[1]).get("a") : null };
			}
			return new String[] { form.get("client_id"), form.get("client_secret") };
		}

		String credential(String scheme) {
			String a = header("Authorization");
			if (a != null && a.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
				return a.substring(scheme.length() + 1).trim();
			}
			return null;
		}

		/** Form fields of a urlencoded body, or the top-level fields of a JSON object body. */
		Map<String, String> params() {
			String type = header("Content-Type");
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if ((type != null && type.toLowerCase(Locale.ROOT).contains("json")) || text.startsWith("{")) {
				Map<String, String> out = new LinkedHashMap<>();
				JsonNode n = json();
				n.properties().forEach(e -> out.put(e.getKey(), e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString()));
				return out;
			}
			return parseForm(text);
		}

		JsonNode json() {
			if (body.length == 0) {
				return Directory.JSON.createObjectNode();
			}
			try {
				return Directory.JSON.readTree(body);
			} catch (IOException e) {
				throw new IllegalArgumentException("Body is not JSON: " + e.getMessage());
			}
		}

		/** "https://host[:port]" as the client addressed it. */
		String base() {
			return "https://" + hostAndPort;
		}
	}

	/** A response to send. */
	static final class Res {
		final int status;
		final byte[] body;
		final String type;
		final Map<String, String> headers = new LinkedHashMap<>();

		Res(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}

		Res header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	/** Ends request handling early with the given response. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final transient Res res;

		Fail(Res res) {
			super(null, null, false, false);
			this.res = res;
		}
	}

	static Res json(int status, JsonNode node) {
		return json(status, node, "application/json; charset=utf-8");
	}

	static Res json(int status, JsonNode node, String type) {
		try {
			return new Res(status, Directory.JSON.writeValueAsBytes(node), type);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static ObjectNode obj() {
		return Directory.JSON.createObjectNode();
	}

	static Map<String, String> parseForm(String raw) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return out;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			out.putIfAbsent(k, v);
		}
		return out;
	}

	/** Percent-decoding of a path segment ('+' stays '+'). */
	static String decodePath(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange ex) {
		try {
			Res res;
			Req r = null;
			try {
				r = new Req(ex);
				synchronized (directory) {
					res = route(r);
				}
			} catch (Fail f) {
				res = f.res;
			} catch (IllegalArgumentException e) {
				res = json(400, obj().put("error", "invalid_request").put("error_description", String.valueOf(e.getMessage())));
			} catch (NoSuchElementException e) {
				res = json(404, obj().put("error", "not_found").put("error_description", String.valueOf(e.getMessage())));
			} catch (Exception e) {
				res = json(500, obj().put("error", "server_error").put("error_description", String.valueOf(e)));
			}
			if (log) {
				System.out.println(ex.getRequestMethod() + " " + (r == null ? "?" : r.hostAndPort) + ex.getRequestURI().getRawPath() + " -> " + res.status);
			}
			send(ex, res);
		} catch (IOException e) {
			// the client went away; nothing to answer
		} finally {
			ex.close();
		}
	}

	/** Sends the response: its type, headers and body (none when empty). */
	static void send(HttpExchange ex, Res res) throws IOException {
		ex.getResponseHeaders().set("Content-Type", res.type);
		res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
		if (res.body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(res.body);
			}
		}
	}

	private Res route(Req r) {
		if (!r.segs.isEmpty() && r.segs.get(0).equals("_standin")) {
			return seeding(r);
		}
		switch (r.host) {
		case "login.microsoftonline.com":
		case "login.windows.net":
		case "login.microsoft.com":
		case "sts.windows.net":
			return microsoft.identity(r);
		case "graph.microsoft.com":
			return microsoft.graph(r);
		case "oauth2.googleapis.com":
		case "accounts.google.com":
		case "www.googleapis.com":
		case "admin.googleapis.com":
			return others.google(r);
		default:
			return others.byPath(r);
		}
	}

	// ------------------------------------------------------------------ seeding API over HTTP

	/**
	 * /_standin/reset (POST), /_standin (GET: everything), and under /_standin/{kind}/{realm}, where kind is
	 * microsoft | okta | onelogin | google | crashplan and realm the tenant id, host name or Google domain:
	 * (GET | POST settings | DELETE), clients, apitokens, serviceaccounts, users[/{key}], groups[/{key}[/members[/{userKey}]]],
	 * codes, tokens (DELETE), skus.
	 */
	private Res seeding(Req r) {
		List<String> s = r.segs;
		if (s.size() == 1 && r.method.equals("GET")) {
			return json(200, dump());
		}
		if (s.size() == 2 && s.get(1).equals("reset") && r.method.equals("POST")) {
			reset();
			return json(200, obj().put("reset", true));
		}
		if (s.size() < 3) {
			throw new NoSuchElementException("No such seeding path " + r.rawPath);
		}
		String kind = s.get(1);
		String realm = s.get(2);
		kindOf(kind);
		String what = s.size() > 3 ? s.get(3) : "";
		String body = new String(r.body, StandardCharsets.UTF_8);
		switch (what + ":" + r.method + ":" + s.size()) {
		case ":GET:3":
			return json(200, existing(kind, realm).toJson());
		case ":POST:3":
		case ":PUT:3":
			return json(200, configure(kind, realm, body));
		case ":DELETE:3":
			removeRealm(kind, realm);
			return json(200, obj().put("deleted", realm));
		case "clients:POST:4":
			return json(200, addClients(kind, realm, body));
		case "clients:DELETE:5":
			existing(kind, realm).clients.remove(s.get(4));
			return json(200, obj().put("deleted", s.get(4)));
		case "apitokens:POST:4":
			return json(200, obj().put("token", addApiToken(realm, r.json().path("token").asText(null))));
		case "serviceaccounts:POST:4": {
			JsonNode b = r.json();
			List<String> scopes = new ArrayList<>();
			b.path("scopes").forEach(n -> scopes.add(n.asText()));
			return json(200, parse(createServiceAccount(realm, b.path("clientEmail").asText(null), scopes.toArray(new String[0]))));
		}
		case "users:POST:4":
			return json(200, putUsers(kind, realm, body));
		case "users:GET:4":
			return json(200, Directory.JSON.valueToTree(existing(kind, realm).users.values()));
		case "users:GET:5":
			return json(200, existingUser(existing(kind, realm), s.get(4)));
		case "users:DELETE:5":
			removeUser(kind, realm, s.get(4));
			return json(200, obj().put("deleted", s.get(4)));
		case "groups:POST:4":
			return json(200, putGroups(kind, realm, body));
		case "groups:GET:4":
			return json(200, existing(kind, realm).toJson().get("groups"));
		case "groups:GET:5":
			return json(200, existingGroup(existing(kind, realm), s.get(4)));
		case "groups:DELETE:5":
			removeGroup(kind, realm, s.get(4));
			return json(200, obj().put("deleted", s.get(4)));
		case "groups:POST:6":
		case "groups:PUT:6": {
			JsonNode b = r.json();
			JsonNode list = b.isArray() ? b : b.path("users");
			List<String> keys = new ArrayList<>();
			list.forEach(n -> keys.add(n.asText()));
			addMembers(kind, realm, s.get(4), keys.toArray(new String[0]));
			return json(200, Directory.JSON.valueToTree(members(kind, realm, s.get(4))));
		}
		case "groups:GET:6":
			return json(200, Directory.JSON.valueToTree(members(kind, realm, s.get(4))));
		case "groups:DELETE:7":
			removeMember(kind, realm, s.get(4), s.get(6));
			return json(200, obj().put("removed", s.get(6)));
		case "codes:POST:4":
			return json(200, obj().put("code", issueCode(kind, realm, body)));
		case "tokens:DELETE:4":
			return json(200, obj().put("revoked", revokeTokens(kind, realm)));
		case "skus:POST:4":
			return json(200, putSkus(realm, body));
		default:
			throw new NoSuchElementException("No such seeding call " + r.method + " " + r.rawPath);
		}
	}

	// ------------------------------------------------------------------ seeding API in Java (same rules)

	/** Forgets every realm, code and token. */
	public void reset() {
		synchronized (directory) {
			directory.reset();
		}
	}

	/** Everything stored, for looking at. */
	public ObjectNode dump() {
		synchronized (directory) {
			ObjectNode n = obj();
			ArrayNode rs = n.putArray("realms");
			directory.realms.values().forEach(x -> rs.add(x.toJson()));
			n.put("codes", directory.codes.size());
			n.put("accessTokens", directory.accessTokens.size());
			n.put("refreshTokens", directory.refreshTokens.size());
			return n;
		}
	}

	/** Creates or updates a realm: {"aliases": ["contoso.com"], "tokenLifetimeSeconds": 3600}. */
	public ObjectNode configure(String kind, String realm, String json) {
		synchronized (directory) {
			Realm x = directory.realm(kindOf(kind), realm, true);
			JsonNode b = parse(json.isBlank() ? "{}" : json);
			b.path("aliases").forEach(a -> x.aliases.add(a.asText()));
			if (b.has("tokenLifetimeSeconds")) {
				x.tokenLifetimeSeconds = b.get("tokenLifetimeSeconds").asLong();
			}
			return x.toJson();
		}
	}

	public void removeRealm(String kind, String realm) {
		synchronized (directory) {
			Realm x = existing(kind, realm);
			directory.realms.values().remove(x);
		}
	}

	/**
	 * Registers clients: one object or an array of {"clientId", "clientSecret", "redirectUris": [], "publicClient",
	 * "apiCredential" (OneLogin API credential), "groups": [Okta group keys assigned to the app]}. A missing id or
	 * secret is generated. Returns the stored clients.
	 */
	public ArrayNode addClients(String kind, String realm, String json) {
		synchronized (directory) {
			Realm x = directory.realm(kindOf(kind), realm, true);
			ArrayNode out = Directory.JSON.createArrayNode();
			for (JsonNode b : list(parse(json))) {
				String id = b.path("clientId").asText(null);
				Client found = id == null ? null : x.clients.get(id);
				if (found == null) {
					found = new Client();
					found.id = id != null ? id : x.kind == Kind.OKTA ? Directory.oktaId("0oa") : x.kind == Kind.GOOGLE ? Directory.digits(12) + "-" + Directory.randomToken(12).toLowerCase(Locale.ROOT) + ".apps.googleusercontent.com" : Directory.uuid();
					x.clients.put(found.id, found);
				}
				Client c = found;
				if (b.has("clientSecret") || c.secret == null) {
					c.secret = b.path("clientSecret").asText(Directory.randomToken(24));
				}
				if (b.has("redirectUris")) {
					c.redirectUris.clear();
					b.get("redirectUris").forEach(u -> c.redirectUris.add(u.asText()));
				}
				c.publicClient = b.path("publicClient").asBoolean(c.publicClient);
				c.apiCredential = b.path("apiCredential").asBoolean(c.apiCredential);
				if (b.has("groups")) {
					c.groupIds.clear();
					b.get("groups").forEach(g -> c.groupIds.add(g.asText()));
				}
				out.add(c.toJson());
			}
			return out;
		}
	}

	public ArrayNode addClient(String kind, String realm, String clientId, String clientSecret, String... redirectUris) {
		ObjectNode b = obj().put("clientId", clientId).put("clientSecret", clientSecret);
		b.set("redirectUris", Directory.JSON.valueToTree(Arrays.asList(redirectUris)));
		return addClients(kind, realm, b.toString());
	}

	/** Okta: an API token accepted as "SSWS {token}" by the host's /api/v1 (generated when null). */
	public String addApiToken(String oktaHost, String token) {
		synchronized (directory) {
			Realm x = directory.realm(Kind.OKTA, oktaHost, true);
			String t = token != null ? token : "00" + Directory.randomToken(30);
			x.apiTokens.add(t);
			return t;
		}
	}

	/**
	 * Google: makes a service account in the domain and returns its key file (serviceaccount.json, with a fresh
	 * private key). scopes are the ones the domain lets it use for domain-wide delegation (none given: any).
	 */
	public String createServiceAccount(String domain, String clientEmail, String... scopes) {
		synchronized (directory) {
			try {
				Realm x = directory.realm(Kind.GOOGLE, domain, true);
				KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
				gen.initialize(2048);
				KeyPair kp = gen.generateKeyPair();
				ServiceAccount sa = new ServiceAccount();
				String project = "standin-" + domain.replaceAll("[^a-z0-9]", "-");
				sa.email = clientEmail != null ? clientEmail : "sync-" + Directory.digits(4) + "@" + project + ".iam.gserviceaccount.com";
				sa.clientId = Directory.digits(21);
				sa.keyId = Base64.getEncoder().encodeToString(Directory.randomToken(20).getBytes(StandardCharsets.US_ASCII)).replaceAll("[^a-zA-Z0-9]", "").toLowerCase(Locale.ROOT);
				sa.key = kp.getPublic();
				sa.scopes.addAll(Arrays.asList(scopes));
				x.serviceAccounts.put(sa.email.toLowerCase(Locale.ROOT), sa);
				String pem = "-----BEGIN PRIVATE KEY-----\n"
						+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(kp.getPrivate().getEncoded())
						+ "\n-----END PRIVATE KEY-----\n";
				ObjectNode key = obj();
				key.put("type", "service_account");
				key.put("project_id", project);
				key.put("private_key_id", sa.keyId);
				key.put("private_key", pem);
				key.put("client_email", sa.email);
				key.put("client_id", sa.clientId);
				key.put("auth_uri", "https://accounts.google.com/o/oauth2/auth");
				key.put("token_uri", "https://oauth2.googleapis.com/token");
				key.put("auth_provider_x509_cert_url", "https://www.googleapis.com/oauth2/v1/certs");
				key.put("client_x509_cert_url", "https://www.googleapis.com/robot/v1/metadata/x509/" + sa.email);
				return Directory.JSON.writerWithDefaultPrettyPrinter().writeValueAsString(key);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Creates or updates users: one object or an array, in the provider's own shape (Microsoft: userPrincipalName,
	 * displayName, mail, accountEnabled, assignedLicenses...; Okta: {"profile": {"login", "email", ...}, "status"};
	 * OneLogin: email, username, firstname...; Google: primaryEmail, name, isAdmin...; CrashPlan: username), plus an
	 * optional "password" kept apart (Microsoft password grant). An existing user with the same id or name is updated.
	 */
	public ArrayNode putUsers(String kind, String realm, String json) {
		synchronized (directory) {
			Realm x = directory.realm(kindOf(kind), realm, true);
			ArrayNode out = Directory.JSON.createArrayNode();
			for (JsonNode b0 : list(parse(json))) {
				if (!b0.isObject()) {
					throw new IllegalArgumentException("A user must be a JSON object");
				}
				ObjectNode b = ((ObjectNode) b0).deepCopy();
				JsonNode pw = b.remove("password");
				ObjectNode u = null;
				for (String k : x.userKeys(b, true)) {
					u = x.user(k, true);
					if (u != null) {
						break;
					}
				}
				if (u == null) {
					u = newUser(x, b);
					x.users.put(Directory.text(u, "id"), u);
				} else {
					String id = Directory.text(u, "id");
					merge(u, b);
					u.put("id", id);
				}
				if (pw != null) {
					x.passwords.put(Directory.text(u, "id"), pw.asText());
				}
				out.add(u.deepCopy());
			}
			return out;
		}
	}

	public void removeUser(String kind, String realm, String userKey) {
		synchronized (directory) {
			Realm x = existing(kind, realm);
			ObjectNode u = existingUser(x, userKey);
			String id = Directory.text(u, "id");
			for (Map.Entry<String, LinkedHashSet<String>> e : x.members.entrySet()) {
				if (e.getValue().remove(id)) {
					x.log(e.getKey(), id, true);
				}
			}
			x.users.remove(id);
			x.passwords.remove(id);
		}
	}

	/**
	 * Creates or updates groups: one object or an array, in the provider's shape (Microsoft: displayName...; Okta:
	 * {"profile": {"name"}}; OneLogin: name; Google: email, name), plus an optional "members": [user keys].
	 */
	public ArrayNode putGroups(String kind, String realm, String json) {
		synchronized (directory) {
			Realm x = directory.realm(kindOf(kind), realm, true);
			ArrayNode out = Directory.JSON.createArrayNode();
			for (JsonNode b0 : list(parse(json))) {
				if (!b0.isObject()) {
					throw new IllegalArgumentException("A group must be a JSON object");
				}
				ObjectNode b = ((ObjectNode) b0).deepCopy();
				JsonNode memberKeys = b.remove("members");
				ObjectNode g = null;
				for (String k : x.groupKeys(b, true)) {
					g = x.group(k, true);
					if (g != null) {
						break;
					}
				}
				if (g == null) {
					g = newGroup(x, b);
					x.groups.put(Directory.text(g, "id"), g);
					x.members.put(Directory.text(g, "id"), new LinkedHashSet<>());
				} else {
					String id = Directory.text(g, "id");
					merge(g, b);
					g.put("id", id);
				}
				String id = Directory.text(g, "id");
				x.log(id, null, false);
				if (memberKeys != null) {
					for (JsonNode k : memberKeys) {
						addMember(x, id, k.asText());
					}
				}
				out.add(g.deepCopy());
			}
			return out;
		}
	}

	public void removeGroup(String kind, String realm, String groupKey) {
		synchronized (directory) {
			Realm x = existing(kind, realm);
			String id = Directory.text(existingGroup(x, groupKey), "id");
			x.groups.remove(id);
			x.members.remove(id);
			x.log(id, null, true);
		}
	}

	public void addMembers(String kind, String realm, String groupKey, String... userKeys) {
		synchronized (directory) {
			Realm x = existing(kind, realm);
			String id = Directory.text(existingGroup(x, groupKey), "id");
			for (String k : userKeys) {
				addMember(x, id, k);
			}
		}
	}

	public void removeMember(String kind, String realm, String groupKey, String userKey) {
		synchronized (directory) {
			Realm x = existing(kind, realm);
			String gid = Directory.text(existingGroup(x, groupKey), "id");
			String uid = Directory.text(existingUser(x, userKey), "id");
			if (!x.members.get(gid).remove(uid)) {
				throw new NoSuchElementException(userKey + " is not a member of " + groupKey);
			}
			x.log(gid, uid, true);
			touch(x, x.groups.get(gid));
		}
	}

	/** User ids that are members of the group. */
	public List<String> members(String kind, String realm, String groupKey) {
		synchronized (directory) {
			Realm x = existing(kind, realm);
			return new ArrayList<>(x.members.get(Directory.text(existingGroup(x, groupKey), "id")));
		}
	}

	/** An authorization code (valid 10 minutes, once) for the user and client, as the provider's sign-in page would give. */
	public String issueCode(String kind, String realm, String userKey, String clientId, String redirectUri) {
		ObjectNode b = obj().put("user", userKey).put("clientId", clientId);
		if (redirectUri != null) {
			b.put("redirectUri", redirectUri);
		}
		return issueCode(kind, realm, b.toString());
	}

	/** {"user", "clientId", "redirectUri" (optional: then any is accepted), "resource" or "scope", "nonce"}. */
	public String issueCode(String kind, String realm, String json) {
		synchronized (directory) {
			Realm x = existing(kind, realm);
			JsonNode b = parse(json);
			ObjectNode u = existingUser(x, b.path("user").asText(null));
			String clientId = b.path("clientId").asText(null);
			if (clientId == null || !x.clients.containsKey(clientId)) {
				throw new IllegalArgumentException("Unknown client " + clientId + " in " + realm);
			}
			Grant g = new Grant();
			g.kind = x.kind;
			g.realm = x.name;
			g.clientId = clientId;
			g.userId = Directory.text(u, "id");
			g.redirectUri = b.path("redirectUri").asText(null);
			g.audience = b.path("resource").asText(x.kind == Kind.MICROSOFT ? GRAPH_RESOURCE : null);
			g.scope = b.path("scope").asText(x.kind == Kind.GOOGLE ? "openid https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile" : "openid profile email");
			g.nonce = b.path("nonce").asText(null);
			g.expiresAt = Directory.now() + 600;
			String code = (x.kind == Kind.GOOGLE ? "4/0A" : x.kind == Kind.MICROSOFT ? "0.A" : "") + Directory.randomToken(32);
			directory.codes.put(code, g);
			return code;
		}
	}

	/** Makes every access token of the realm invalid (refresh tokens still work), e.g. to test the refresh path. */
	public int revokeTokens(String kind, String realm) {
		synchronized (directory) {
			return directory.revokeAccessTokens(kindOf(kind), existing(kind, realm).name);
		}
	}

	/** Microsoft: the tenant's subscribed SKUs [{"skuId", "skuPartNumber", "servicePlans": [...]}] used for licenceDetails. */
	public ArrayNode putSkus(String tenant, String json) {
		synchronized (directory) {
			Realm x = directory.realm(Kind.MICROSOFT, tenant, true);
			for (JsonNode s : list(parse(json))) {
				String sku = s.path("skuId").asText();
				for (int i = x.skus.size() - 1; i >= 0; i--) {
					if (x.skus.get(i).path("skuId").asText().equals(sku)) {
						x.skus.remove(i);
					}
				}
				x.skus.add(s);
			}
			return x.skus.deepCopy();
		}
	}

	// ------------------------------------------------------------------ seeding helpers

	private static Kind kindOf(String kind) {
		Kind k = Kind.of(kind);
		if (k == null) {
			throw new IllegalArgumentException("Unknown kind '" + kind + "' (microsoft, okta, onelogin, google, crashplan)");
		}
		return k;
	}

	private Realm existing(String kind, String realm) {
		Realm x = directory.realm(kindOf(kind), realm, false);
		if (x == null) {
			throw new NoSuchElementException("No " + kind + " realm " + realm);
		}
		return x;
	}

	private static ObjectNode existingUser(Realm x, String key) {
		ObjectNode u = x.user(key, true);
		if (u == null) {
			throw new NoSuchElementException("No user " + key + " in " + x.name);
		}
		return u;
	}

	private static ObjectNode existingGroup(Realm x, String key) {
		ObjectNode g = x.group(key, true);
		if (g == null) {
			throw new NoSuchElementException("No group " + key + " in " + x.name);
		}
		return g;
	}

	private static void addMember(Realm x, String groupId, String userKey) {
		String uid = Directory.text(existingUser(x, userKey), "id");
		if (x.members.computeIfAbsent(groupId, k -> new LinkedHashSet<>()).add(uid)) {
			x.log(groupId, uid, false);
			touch(x, x.groups.get(groupId));
		}
	}

	private static void touch(Realm x, ObjectNode g) {
		if (x.kind == Kind.OKTA) {
			g.put("lastMembershipUpdated", java.time.Instant.now().toString());
		}
	}

	static JsonNode parse(String json) {
		try {
			return Directory.JSON.readTree(json);
		} catch (IOException e) {
			throw new IllegalArgumentException("Not JSON: " + e.getMessage());
		}
	}

	private static List<JsonNode> list(JsonNode n) {
		List<JsonNode> out = new ArrayList<>();
		if (n.isArray()) {
			n.forEach(out::add);
		} else {
			out.add(n);
		}
		return out;
	}

	private static void merge(ObjectNode target, ObjectNode update) {
		update.properties().forEach(e -> {
			JsonNode old = target.get(e.getKey());
			if (old instanceof ObjectNode o && e.getValue() instanceof ObjectNode n) {
				merge(o, n);
			} else {
				target.set(e.getKey(), e.getValue());
			}
		});
	}

	private static String require(ObjectNode b, String path, String what) {
		String v = Directory.text(b, path);
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException(what + " needs \"" + path + "\"");
		}
		return v;
	}

	private static ObjectNode newUser(Realm x, ObjectNode b) {
		String now = java.time.Instant.now().toString();
		ObjectNode u = obj();
		switch (x.kind) {
		case MICROSOFT: {
			String upn = require(b, "userPrincipalName", "A Microsoft user");
			u.put("id", Directory.uuid());
			u.put("accountEnabled", true);
			u.put("displayName", upn.contains("@") ? upn.substring(0, upn.indexOf('@')) : upn);
			u.put("userType", "Member");
			u.put("createdDateTime", now);
			u.putArray("assignedLicenses");
			break;
		}
		case OKTA: {
			String login = require(b, "profile.login", "An Okta user");
			u.put("id", Directory.oktaId("00u"));
			u.put("status", "ACTIVE");
			u.put("created", now);
			u.put("activated", now);
			u.put("statusChanged", now);
			u.putNull("lastLogin");
			u.put("lastUpdated", now);
			u.put("passwordChanged", now);
			u.putObject("type").put("id", Directory.oktaId("oty"));
			u.putObject("profile").put("login", login).put("email", login);
			u.putObject("credentials").putObject("provider").put("type", "OKTA").put("name", "OKTA");
			break;
		}
		case ONELOGIN: {
			String email = require(b, "email", "A OneLogin user");
			u.put("id", x.nextNumber++);
			u.put("email", email);
			u.put("username", email);
			u.putNull("firstname");
			u.putNull("lastname");
			u.putNull("group_id");
			u.putArray("role_ids");
			u.put("state", 1);
			u.put("status", 1);
			u.put("created_at", now);
			u.put("updated_at", now);
			break;
		}
		case GOOGLE: {
			String mail = require(b, "primaryEmail", "A Google user");
			String local = mail.contains("@") ? mail.substring(0, mail.indexOf('@')) : mail;
			u.put("kind", "admin#directory#user");
			u.put("id", Directory.digits(21));
			u.put("etag", "\"" + Directory.randomToken(16) + "\"");
			u.put("primaryEmail", mail);
			u.putObject("name").put("givenName", local).put("familyName", "").put("fullName", local);
			u.put("isAdmin", false);
			u.put("isDelegatedAdmin", false);
			u.put("creationTime", now);
			u.put("agreedToTerms", true);
			u.put("suspended", false);
			u.put("archived", false);
			u.put("changePasswordAtNextLogin", false);
			u.put("ipWhitelisted", false);
			u.putArray("emails").addObject().put("address", mail).put("primary", true);
			u.put("customerId", "C0" + Directory.randomToken(6).replaceAll("[^A-Za-z0-9]", "x"));
			u.put("orgUnitPath", "/");
			u.put("isMailboxSetup", true);
			u.put("includeInGlobalAddressList", true);
			break;
		}
		case CRASHPLAN: {
			require(b, "username", "A CrashPlan user");
			u.put("id", Directory.uuid());
			break;
		}
		}
		String id = Directory.text(b, "id");
		merge(u, b);
		if (id != null) {
			if (x.kind == Kind.ONELOGIN) {
				u.put("id", Long.parseLong(id));
			} else {
				u.put("id", id);
			}
		}
		return u;
	}

	private static ObjectNode newGroup(Realm x, ObjectNode b) {
		String now = java.time.Instant.now().toString();
		ObjectNode g = obj();
		switch (x.kind) {
		case MICROSOFT: {
			String name = require(b, "displayName", "A Microsoft group");
			g.put("id", Directory.uuid());
			g.putNull("deletedDateTime");
			g.putNull("classification");
			g.put("createdDateTime", now);
			g.putNull("description");
			g.put("displayName", name);
			g.putArray("groupTypes");
			g.putNull("mail");
			g.put("mailEnabled", false);
			g.put("mailNickname", name.replaceAll("[^A-Za-z0-9]", ""));
			g.put("securityEnabled", true);
			g.putNull("visibility");
			break;
		}
		case OKTA: {
			String name = require(b, "profile.name", "An Okta group");
			g.put("id", Directory.oktaId("00g"));
			g.put("created", now);
			g.put("lastUpdated", now);
			g.put("lastMembershipUpdated", now);
			g.putArray("objectClass").add("okta:user_group");
			g.put("type", "OKTA_GROUP");
			g.putObject("profile").put("name", name).putNull("description");
			break;
		}
		case ONELOGIN: {
			String name = require(b, "name", "A OneLogin group");
			g.put("id", 500000 + x.nextNumber++);
			g.put("name", name);
			g.putNull("reference");
			break;
		}
		case GOOGLE: {
			String mail = require(b, "email", "A Google group");
			g.put("kind", "admin#directory#group");
			g.put("id", "0" + Directory.randomToken(10).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "x"));
			g.put("etag", "\"" + Directory.randomToken(16) + "\"");
			g.put("email", mail);
			g.put("name", mail.contains("@") ? mail.substring(0, mail.indexOf('@')) : mail);
			g.put("description", "");
			g.put("adminCreated", true);
			break;
		}
		case CRASHPLAN:
			g.put("id", Directory.uuid());
			break;
		}
		String id = Directory.text(b, "id");
		merge(g, b);
		if (id != null) {
			if (x.kind == Kind.ONELOGIN) {
				g.put("id", Long.parseLong(id));
			} else {
				g.put("id", id);
			}
		}
		return g;
	}
}
