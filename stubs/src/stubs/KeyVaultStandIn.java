/*
 * STAND-IN, for starting the program and for its tests only: the secrets endpoint of an Azure Key Vault, over HTTPS,
 * which the program's Key Vault client (azure-security-keyvault-secrets) reaches at the vault URL of its stored
 * VaultCredential. Secrets live in memory with their versions; deleting one keeps it as a deleted secret until it is
 * purged, and its name cannot be set again meanwhile. Requests meet the bearer challenge of the real service: without
 * a token the answer is 401 naming the sign-in authority of the vault's tenant and the resource "https://" + the
 * vault host less its first label (udc.vault.test -> https://vault.test), since the client requires the vault host to
 * lie under that resource. Tokens are checked against the signing keys the authority publishes (the identity
 * stand-in): RS256 signature, audience, tenant and lifetime.
 *
 * Start: java -cp <test classes + test classpath> stubs.KeyVaultStandIn [port=8443] [key store] [password] [tenant]
 *        [bind=127.0.0.1], in a JVM that reaches login.microsoftonline.com through -Djdk.net.hosts.file and trusts it
 *        through a trust store (stubs/certs.sh); or KeyVaultStandIn.start(...) / stop() in a test. Started from main it
 *        holds the secret redis-sentinel-password, blank, as the Redis of .ci/redis.sh has no password.
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import stubs.IdentityStandIn.Req;
import stubs.IdentityStandIn.Res;

/** The stand-in Key Vault: set, get, delete, get deleted and purge secrets, behind the bearer challenge. */
public final class KeyVaultStandIn {

	/** The vault host: stubs/certs.sh puts it in the certificate and the hosts file. */
	public static final String HOST = "udc.vault.test";

	private static final String AUTHORITY = "https://login.microsoftonline.com";
	private static final Pattern SECRET_NAME = Pattern.compile("^[0-9a-zA-Z-]{1,127}$");
	private static final int RECOVERABLE_DAYS = 90;
	private static final long CLOCK_SKEW_SECONDS = 300;

	/** One version of a secret. */
	private static final class Version {
		String id;
		String value;
		String contentType;
		JsonNode tags;
		long created;
	}

	/** A deleted secret with all its versions, kept until purged. */
	private static final class Deleted {
		List<Version> versions;
		long deletedDate;
	}

	private final String tenant;
	private final Map<String, List<Version>> secrets = new HashMap<>();
	private final Map<String, Deleted> deleted = new HashMap<>();
	private final Jwts tokens = new Jwts();
	private HttpsServer server;
	private ExecutorService pool;

	private KeyVaultStandIn(String tenant) {
		this.tenant = tenant;
	}

	/** Starts the vault of the tenant on 127.0.0.1 and the port (0: any free one) with the key store of certs.sh. */
	public static KeyVaultStandIn start(int port, String keyStorePath, char[] password, String tenant) throws IOException {
		return start("127.0.0.1", port, keyStorePath, password, tenant);
	}

	public static KeyVaultStandIn start(String bindAddress, int port, String keyStorePath, char[] password, String tenant)
			throws IOException {
		KeyVaultStandIn s = new KeyVaultStandIn(tenant);
		s.server = IdentityStandIn.httpsServer(bindAddress, port, keyStorePath, password);
		s.pool = IdentityStandIn.daemonPool("key-vault-stand-in");
		s.server.setExecutor(s.pool);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	/** Arguments: [port (8443)] [key store] [password (changeit)] [tenant (udc-vault-tenant)] [bind address (127.0.0.1)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		String keyStore = args.length > 1 ? args[1] : "standin-keystore.p12";
		String password = args.length > 2 ? args[2] : "changeit";
		String tenant = args.length > 3 ? args[3] : "udc-vault-tenant";
		String bind = args.length > 4 ? args[4] : "127.0.0.1";
		KeyVaultStandIn s = start(bind, port, keyStore, password.toCharArray(), tenant);
		// the vault of this program holds the Redis password; the Redis of .ci/redis.sh has none (blank)
		synchronized (s) {
			s.set(s.vaultUrl(), "redis-sentinel-password", IdentityStandIn.obj().put("value", ""));
		}
		System.out.println("key vault stand-in listening on " + s.vaultUrl() + " (bound to " + bind + ") for tenant " + tenant);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The URL a VaultCredential names to reach this vault. */
	public String vaultUrl() {
		return "https://" + HOST + ":" + port();
	}

	public String tenant() {
		return tenant;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The current value of the secret, or null when there is none (deleted ones included). */
	public synchronized String secret(String name) {
		List<Version> versions = secrets.get(name.toLowerCase());
		return versions == null ? null : versions.get(versions.size() - 1).value;
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) {
		try {
			Res res;
			try {
				Req r = new Req(ex);
				res = route(r);
			} catch (IllegalArgumentException e) {
				res = error(400, "BadParameter", String.valueOf(e.getMessage()));
			} catch (Exception e) {
				res = error(500, "InternalServerError", String.valueOf(e));
			}
			IdentityStandIn.send(ex, res);
		} catch (IOException e) {
			// the client went away; nothing to answer
		} finally {
			ex.close();
		}
	}

	private Res route(Req r) {
		if (r.query.get("api-version") == null) {
			return error(400, "BadParameter", "The request URI contains no api-version.");
		}
		String resource = "https://" + r.host.substring(r.host.indexOf('.') + 1);
		String token = r.bearer();
		if (token == null) {
			return challenge(resource, "Request is missing a Bearer or PoP token.");
		}
		String refused = refusal(token, resource);
		if (refused != null) {
			return challenge(resource, refused);
		}
		List<String> s = r.segs;
		if (s.size() < 2 || s.size() > 3 || !SECRET_NAME.matcher(s.get(1)).matches()) {
			return error(404, "NotFound", "No such operation: " + r.method + " " + r.rawPath);
		}
		String name = s.get(1).toLowerCase();
		String base = r.base();
		synchronized (this) {
			switch (s.get(0) + ":" + r.method + ":" + s.size()) {
			case "secrets:PUT:2":
				return set(base, name, r.json());
			case "secrets:GET:2":
				return get(base, name, null);
			case "secrets:GET:3":
				return get(base, name, s.get(2));
			case "secrets:DELETE:2":
				return delete(base, name);
			case "deletedsecrets:GET:2":
				return getDeleted(base, name);
			case "deletedsecrets:DELETE:2":
				return purge(name);
			default:
				return error(405, "BadParameter", "The operation " + r.method + " " + r.rawPath + " is not supported.");
			}
		}
	}

	private Res set(String base, String name, JsonNode body) {
		if (!body.path("value").isTextual()) {
			return error(400, "BadParameter", "Property 'value' is required.");
		}
		if (deleted.containsKey(name)) {
			return error(409, "Conflict", "Secret " + name + " is currently in a deleted but recoverable state, and its name "
					+ "cannot be reused; in this state, the secret can only be recovered or purged.");
		}
		Version v = new Version();
		v.id = UUID.randomUUID().toString().replace("-", "");
		v.value = body.get("value").asText();
		v.contentType = body.path("contentType").isTextual() ? body.get("contentType").asText() : null;
		v.tags = body.get("tags");
		v.created = Directory.now();
		secrets.computeIfAbsent(name, k -> new ArrayList<>()).add(v);
		return IdentityStandIn.json(200, bundle(base, name, v, v.created));
	}

	private Res get(String base, String name, String version) {
		List<Version> versions = secrets.get(name);
		if (versions == null) {
			return notFound("A secret with (name/id) " + name + " was not found in this key vault.");
		}
		Version found = versions.get(versions.size() - 1);
		if (version != null) {
			found = versions.stream().filter(v -> v.id.equalsIgnoreCase(version)).findFirst().orElse(null);
			if (found == null) {
				return notFound("A secret with (name/id) " + name + "/" + version + " was not found in this key vault.");
			}
		}
		return IdentityStandIn.json(200, bundle(base, name, found, found.created));
	}

	private Res delete(String base, String name) {
		List<Version> versions = secrets.remove(name);
		if (versions == null) {
			return notFound("A secret with (name/id) " + name + " was not found in this key vault.");
		}
		Deleted d = new Deleted();
		d.versions = versions;
		d.deletedDate = Directory.now();
		deleted.put(name, d);
		return IdentityStandIn.json(200, deletedBundle(base, name, d));
	}

	private Res getDeleted(String base, String name) {
		Deleted d = deleted.get(name);
		if (d == null) {
			return notFound("Deleted Secret not found");
		}
		return IdentityStandIn.json(200, deletedBundle(base, name, d));
	}

	private Res purge(String name) {
		if (deleted.remove(name) == null) {
			return notFound("Deleted Secret not found");
		}
		return new Res(204, new byte[0], "application/json; charset=utf-8");
	}

	private static ObjectNode bundle(String base, String name, Version v, long updated) {
		ObjectNode n = IdentityStandIn.obj();
		n.put("value", v.value);
		n.put("id", base + "/secrets/" + name + "/" + v.id);
		if (v.contentType != null) {
			n.put("contentType", v.contentType);
		}
		if (v.tags != null) {
			n.set("tags", v.tags);
		}
		ObjectNode a = n.putObject("attributes");
		a.put("enabled", true);
		a.put("created", v.created);
		a.put("updated", updated);
		a.put("recoveryLevel", "Recoverable+Purgeable");
		a.put("recoverableDays", RECOVERABLE_DAYS);
		return n;
	}

	private static ObjectNode deletedBundle(String base, String name, Deleted d) {
		Version current = d.versions.get(d.versions.size() - 1);
		ObjectNode n = bundle(base, name, current, current.created);
		n.put("recoveryId", base + "/deletedsecrets/" + name);
		n.put("deletedDate", d.deletedDate);
		n.put("scheduledPurgeDate", d.deletedDate + RECOVERABLE_DAYS * 24L * 3600);
		return n;
	}

	// ------------------------------------------------------------------ bearer tokens

	private Res challenge(String resource, String message) {
		return error(401, "Unauthorized", message).header("WWW-Authenticate",
				"Bearer authorization=\"" + AUTHORITY + "/" + tenant + "\", resource=\"" + resource + "\"");
	}

	/** Why the token is refused, or null when it is a valid token of the tenant for this resource. */
	private String refusal(String token, String resource) {
		JsonNode claims;
		try {
			claims = tokens.verify(token, tenant);
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		String aud = claims.path("aud").asText();
		if (!aud.equals(resource) && !aud.equals(resource + "/")) {
			return "Invalid audience. Expected " + resource + ", found: " + aud + ".";
		}
		if (!tenant.equals(claims.path("tid").asText())) {
			return "The token is not of tenant " + tenant + ".";
		}
		if (claims.path("nbf").asLong(0) > Directory.now() + CLOCK_SKEW_SECONDS) {
			return "The token is not valid at this time.";
		}
		return null;
	}

	// ------------------------------------------------------------------ helpers

	private static Res error(int status, String code, String message) {
		ObjectNode n = IdentityStandIn.obj();
		n.putObject("error").put("code", code).put("message", message);
		return IdentityStandIn.json(status, n);
	}

	private static Res notFound(String message) {
		return error(404, "SecretNotFound", message);
	}
}
