/*
 * Part of the identity STAND-IN (IdentityStandIn.java), for starting the program and for its tests only:
 * the in-memory directory data, tokens and signing key.
 */
package stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The stand-in's memory: realms (a Microsoft tenant, an Okta / OneLogin / CrashPlan host, a Google Workspace
 * domain) with their clients, users, groups and memberships, and every code and token it issued. All access
 * goes through the one instance under its own lock (callers synchronize on it).
 */
final class Directory {

	static final ObjectMapper JSON = new ObjectMapper();
	static final SecureRandom RANDOM = new SecureRandom();

	/** The kinds of identity provider the stand-in plays. */
	enum Kind {
		MICROSOFT, OKTA, ONELOGIN, GOOGLE, CRASHPLAN;

		static Kind of(String s) {
			for (Kind k : values()) {
				if (k.name().equalsIgnoreCase(s)) {
					return k;
				}
			}
			return null;
		}

		String path() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** An application registration (Microsoft app, Okta / OneLogin OIDC app or API credential, Google OAuth client, CrashPlan client). */
	static final class Client {
		String id;
		String secret;
		final List<String> redirectUris = new ArrayList<>();
		boolean publicClient;
		boolean apiCredential;
		/** Okta: ids of the groups assigned to the app. */
		final List<String> groupIds = new ArrayList<>();

		ObjectNode toJson() {
			ObjectNode n = JSON.createObjectNode();
			n.put("clientId", id);
			n.put("clientSecret", secret);
			n.set("redirectUris", JSON.valueToTree(redirectUris));
			n.put("publicClient", publicClient);
			n.put("apiCredential", apiCredential);
			n.set("groups", JSON.valueToTree(groupIds));
			return n;
		}
	}

	/** A Google service account: its public key checks the signed assertions it sends to the token endpoint. */
	static final class ServiceAccount {
		String email;
		String clientId;
		String keyId;
		PublicKey key;
		/** Scopes the domain let it use (domain-wide delegation); empty means any. */
		final Set<String> scopes = new LinkedHashSet<>();
	}

	/** What a code, an access token or a refresh token stands for. */
	static final class Grant {
		Kind kind;
		String realm;
		String clientId;
		/** The signed-in user's id, or null for an application token. */
		String userId;
		/** Microsoft: the resource (audience) of the token. */
		String audience;
		String scope;
		long expiresAt;
		String redirectUri;
		String nonce;

		Grant copy() {
			Grant g = new Grant();
			g.kind = kind;
			g.realm = realm;
			g.clientId = clientId;
			g.userId = userId;
			g.audience = audience;
			g.scope = scope;
			g.expiresAt = expiresAt;
			g.redirectUri = redirectUri;
			g.nonce = nonce;
			return g;
		}
	}

	/** One entry of a realm's group change log, read by the Graph group delta. */
	record Change(long seq, String groupId, String userId, boolean removed) {
	}

	/** One tenant, host or domain and its directory. */
	static final class Realm {
		final Kind kind;
		final String name;
		final Set<String> aliases = new LinkedHashSet<>();
		final Map<String, Client> clients = new LinkedHashMap<>();
		final Set<String> apiTokens = new LinkedHashSet<>();
		final Map<String, ObjectNode> users = new LinkedHashMap<>();
		final Map<String, String> passwords = new HashMap<>();
		final Map<String, ObjectNode> groups = new LinkedHashMap<>();
		final Map<String, LinkedHashSet<String>> members = new HashMap<>();
		final Map<String, ServiceAccount> serviceAccounts = new LinkedHashMap<>();
		final ArrayNode skus = JSON.createArrayNode();
		final List<Change> changes = new ArrayList<>();
		long changeSeq;
		long tokenLifetimeSeconds = 3600;
		long nextNumber = 100001;

		Realm(Kind kind, String name) {
			this.kind = kind;
			this.name = name;
		}

		/** The user whose key (as the provider's API accepts it, or for seeding also mail/login names) is given. */
		ObjectNode user(String key, boolean seeding) {
			if (key == null) {
				return null;
			}
			ObjectNode byId = users.get(key);
			if (byId != null) {
				return byId;
			}
			for (ObjectNode u : users.values()) {
				for (String k : userKeys(u, seeding)) {
					if (key.equalsIgnoreCase(k)) {
						return u;
					}
				}
			}
			return null;
		}

		ObjectNode group(String key, boolean seeding) {
			if (key == null) {
				return null;
			}
			ObjectNode byId = groups.get(key);
			if (byId != null) {
				return byId;
			}
			for (ObjectNode g : groups.values()) {
				for (String k : groupKeys(g, seeding)) {
					if (key.equalsIgnoreCase(k)) {
						return g;
					}
				}
			}
			return null;
		}

		List<String> userKeys(ObjectNode u, boolean seeding) {
			List<String> keys = new ArrayList<>();
			keys.add(text(u, "id"));
			switch (kind) {
			case MICROSOFT:
				keys.add(text(u, "userPrincipalName"));
				if (seeding) {
					keys.add(text(u, "mail"));
				}
				break;
			case OKTA:
				keys.add(text(u, "profile.login"));
				if (seeding) {
					keys.add(text(u, "profile.email"));
				}
				break;
			case ONELOGIN:
			case CRASHPLAN:
				if (seeding) {
					keys.add(text(u, "email"));
					keys.add(text(u, "username"));
				}
				break;
			case GOOGLE:
				keys.add(text(u, "primaryEmail"));
				for (JsonNode a : u.path("aliases")) {
					keys.add(a.asText());
				}
				break;
			}
			keys.removeIf(k -> k == null || k.isEmpty());
			return keys;
		}

		List<String> groupKeys(ObjectNode g, boolean seeding) {
			List<String> keys = new ArrayList<>();
			keys.add(text(g, "id"));
			if (kind == Kind.GOOGLE) {
				keys.add(text(g, "email"));
				for (JsonNode a : g.path("aliases")) {
					keys.add(a.asText());
				}
			}
			if (seeding) {
				keys.add(text(g, "displayName"));
				keys.add(text(g, "name"));
				keys.add(text(g, "profile.name"));
			}
			keys.removeIf(k -> k == null || k.isEmpty());
			return keys;
		}

		/** Groups the user is a direct member of, in the order they were created. */
		List<ObjectNode> groupsOf(String userId) {
			List<ObjectNode> out = new ArrayList<>();
			for (ObjectNode g : groups.values()) {
				Set<String> m = members.get(text(g, "id"));
				if (m != null && m.contains(userId)) {
					out.add(g);
				}
			}
			return out;
		}

		/** Users that are direct members of the group, in the order they were added. */
		List<ObjectNode> membersOf(String groupId) {
			List<ObjectNode> out = new ArrayList<>();
			for (String id : members.getOrDefault(groupId, new LinkedHashSet<>())) {
				ObjectNode u = users.get(id);
				if (u != null) {
					out.add(u);
				}
			}
			return out;
		}

		void log(String groupId, String userId, boolean removed) {
			changes.add(new Change(++changeSeq, groupId, userId, removed));
		}

		ObjectNode toJson() {
			ObjectNode n = JSON.createObjectNode();
			n.put("kind", kind.path());
			n.put("name", name);
			n.set("aliases", JSON.valueToTree(aliases));
			n.put("tokenLifetimeSeconds", tokenLifetimeSeconds);
			ArrayNode cs = n.putArray("clients");
			clients.values().forEach(c -> cs.add(c.toJson()));
			n.set("apiTokens", JSON.valueToTree(apiTokens));
			ArrayNode sas = n.putArray("serviceAccounts");
			serviceAccounts.values().forEach(sa -> sas.add(sa.email));
			n.set("users", JSON.valueToTree(users.values()));
			ArrayNode gs = n.putArray("groups");
			for (ObjectNode g : groups.values()) {
				ObjectNode copy = g.deepCopy();
				copy.set("_members", JSON.valueToTree(members.getOrDefault(text(g, "id"), new LinkedHashSet<>())));
				gs.add(copy);
			}
			n.set("skus", skus);
			return n;
		}
	}

	final Map<String, Realm> realms = new LinkedHashMap<>();
	final Map<String, Grant> codes = new HashMap<>();
	final Map<String, Grant> accessTokens = new HashMap<>();
	final Map<String, Grant> refreshTokens = new HashMap<>();
	private final KeyPair signingKey;
	final String keyId;

	Directory() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			signingKey = gen.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		keyId = randomToken(20);
	}

	Realm realm(Kind kind, String name, boolean create) {
		if (kind == null || name == null || name.isEmpty()) {
			return null;
		}
		String key = kind.path() + "|" + name.toLowerCase(Locale.ROOT);
		Realm r = realms.get(key);
		if (r == null) {
			for (Realm other : realms.values()) {
				if (other.kind == kind && other.aliases.stream().anyMatch(name::equalsIgnoreCase)) {
					return other;
				}
			}
			if (create) {
				r = new Realm(kind, name);
				realms.put(key, r);
			}
		}
		return r;
	}

	List<Realm> realms(Kind kind) {
		return realms.values().stream().filter(r -> r.kind == kind).toList();
	}

	void reset() {
		realms.clear();
		codes.clear();
		accessTokens.clear();
		refreshTokens.clear();
	}

	/** Makes the realm's access tokens expire now (its refresh tokens stay valid). */
	int revokeAccessTokens(Kind kind, String realm) {
		int n = 0;
		for (Grant g : accessTokens.values()) {
			if (g.kind == kind && g.realm.equalsIgnoreCase(realm) && g.expiresAt > 0) {
				g.expiresAt = 0;
				n++;
			}
		}
		return n;
	}

	/** A valid (known and not expired) access token's grant, else null. */
	Grant access(String token) {
		Grant g = token == null ? null : accessTokens.get(token);
		if (g == null || g.expiresAt <= now()) {
			return null;
		}
		return g;
	}

	/** Takes a code once; it is gone afterwards whether or not it is accepted. */
	Grant takeCode(String code) {
		Grant g = code == null ? null : codes.remove(code);
		if (g == null || g.expiresAt <= now()) {
			return null;
		}
		return g;
	}

	String sign(ObjectNode claims) {
		try {
			ObjectNode header = JSON.createObjectNode();
			header.put("typ", "JWT");
			header.put("alg", "RS256");
			header.put("kid", keyId);
			header.put("x5t", keyId);
			String input = b64(JSON.writeValueAsBytes(header)) + "." + b64(JSON.writeValueAsBytes(claims));
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(signingKey.getPrivate());
			s.update(input.getBytes(StandardCharsets.US_ASCII));
			return input + "." + b64(s.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The claims of a token this stand-in signed, when the signature holds and it has not expired; else null. */
	ObjectNode verify(String jwt) {
		try {
			String[] parts = jwt.split("\\.");
			if (parts.length != 3) {
				return null;
			}
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(signingKey.getPublic());
			s.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!s.verify(Base64.getUrlDecoder().decode(parts[2]))) {
				return null;
			}
			ObjectNode claims = (ObjectNode) JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
			return claims.path("exp").asLong(0) > now() ? claims : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The JSON Web Key Set of the key that signs the stand-in's tokens. */
	ObjectNode jwks() {
		RSAPublicKey pub = (RSAPublicKey) signingKey.getPublic();
		ObjectNode key = JSON.createObjectNode();
		key.put("kty", "RSA");
		key.put("use", "sig");
		key.put("alg", "RS256");
		key.put("kid", keyId);
		key.put("x5t", keyId);
		key.put("n", b64(unsigned(pub.getModulus())));
		key.put("e", b64(unsigned(pub.getPublicExponent())));
		ObjectNode set = JSON.createObjectNode();
		set.putArray("keys").add(key);
		return set;
	}

	private static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		if (b.length > 1 && b[0] == 0) {
			byte[] t = new byte[b.length - 1];
			System.arraycopy(b, 1, t, 0, t.length);
			return t;
		}
		return b;
	}

	static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static long now() {
		return Instant.now().getEpochSecond();
	}

	static String randomToken(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return b64(b);
	}

	static String uuid() {
		return UUID.randomUUID().toString();
	}

	/** Okta-style ids: a prefix and 17 letters or digits. */
	static String oktaId(String prefix) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < 17; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	static String digits(int n) {
		StringBuilder sb = new StringBuilder().append(1 + RANDOM.nextInt(9));
		while (sb.length() < n) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	/** Text at a dotted path ("profile.login"), or null when missing or JSON null. */
	static String text(JsonNode n, String path) {
		JsonNode v = at(n, path);
		return v == null || v.isNull() || v.isMissingNode() || v.isContainerNode() ? null : v.asText();
	}

	static JsonNode at(JsonNode n, String path) {
		JsonNode cur = n;
		for (String p : path.split("[./]")) {
			if (cur == null) {
				return null;
			}
			cur = cur.get(p);
		}
		return cur;
	}

	/**
	 * A filter expression as Graph ($filter, OData) and Okta (filter / search, SCIM-like) accept it: comparisons
	 * eq, ne, sw, co, gt, ge, lt, le, pr; startswith(), endswith(); "in (...)"; and, or, not, parentheses. Strings
	 * in single (OData) or double (Okta) quotes; text compares ignore case.
	 */
	static final class Filter {
		private final List<String> tokens = new ArrayList<>();
		private int pos;

		static Predicate<JsonNode> parse(String expression) {
			Filter f = new Filter();
			f.lex(expression);
			Predicate<JsonNode> p = f.or();
			if (f.pos != f.tokens.size()) {
				throw new IllegalArgumentException("Invalid filter clause near '" + f.tokens.get(f.pos) + "'");
			}
			return p;
		}

		private void lex(String s) {
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '(' || c == ')' || c == ',') {
					tokens.add(String.valueOf(c));
					i++;
				} else if (c == '\'' || c == '"') {
					StringBuilder sb = new StringBuilder().append('\'');
					int j = i + 1;
					while (true) {
						if (j >= s.length()) {
							throw new IllegalArgumentException("Unterminated string literal");
						}
						char d = s.charAt(j);
						if (c == '\'' && d == '\'' && j + 1 < s.length() && s.charAt(j + 1) == '\'') {
							sb.append('\'');
							j += 2;
						} else if (c == '"' && d == '\\' && j + 1 < s.length()) {
							sb.append(s.charAt(j + 1));
							j += 2;
						} else if (d == c) {
							j++;
							break;
						} else {
							sb.append(d);
							j++;
						}
					}
					tokens.add(sb.toString());
					i = j;
				} else {
					int j = i;
					while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),'\"".indexOf(s.charAt(j)) < 0) {
						j++;
					}
					tokens.add(s.substring(i, j));
					i = j;
				}
			}
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private String next() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("Unexpected end of filter");
			}
			return tokens.get(pos++);
		}

		private void expect(String t) {
			String n = next();
			if (!n.equals(t)) {
				throw new IllegalArgumentException("Expected '" + t + "' but found '" + n + "'");
			}
		}

		private Predicate<JsonNode> or() {
			Predicate<JsonNode> p = and();
			while ("or".equalsIgnoreCase(peek())) {
				next();
				p = p.or(and());
			}
			return p;
		}

		private Predicate<JsonNode> and() {
			Predicate<JsonNode> p = unary();
			while ("and".equalsIgnoreCase(peek())) {
				next();
				p = p.and(unary());
			}
			return p;
		}

		private Predicate<JsonNode> unary() {
			String t = peek();
			if ("not".equalsIgnoreCase(t)) {
				next();
				return unary().negate();
			}
			if ("(".equals(t)) {
				next();
				Predicate<JsonNode> p = or();
				expect(")");
				return p;
			}
			String name = next();
			String lower = name.toLowerCase(Locale.ROOT);
			if ((lower.equals("startswith") || lower.equals("endswith") || lower.equals("contains")) && "(".equals(peek())) {
				next();
				String path = next();
				expect(",");
				JsonNode lit = literal(next());
				expect(")");
				String want = lit.asText().toLowerCase(Locale.ROOT);
				return n -> {
					String v = text(n, path);
					if (v == null) {
						return false;
					}
					v = v.toLowerCase(Locale.ROOT);
					return lower.equals("startswith") ? v.startsWith(want) : lower.equals("endswith") ? v.endsWith(want) : v.contains(want);
				};
			}
			if (name.startsWith("'") || name.equals(")") || name.equals(",")) {
				throw new IllegalArgumentException("Invalid filter clause near '" + name + "'");
			}
			String op = next().toLowerCase(Locale.ROOT);
			if (op.equals("pr")) {
				return n -> {
					JsonNode v = at(n, name);
					return v != null && !v.isNull() && !v.isMissingNode();
				};
			}
			if (op.equals("in")) {
				expect("(");
				List<JsonNode> values = new ArrayList<>();
				values.add(literal(next()));
				while (",".equals(peek())) {
					next();
					values.add(literal(next()));
				}
				expect(")");
				return n -> values.stream().anyMatch(v -> compare(at(n, name), v) == 0);
			}
			JsonNode lit = literal(next());
			switch (op) {
			case "eq":
				return n -> compare(at(n, name), lit) == 0;
			case "ne":
				return n -> compare(at(n, name), lit) != 0;
			case "sw":
				return n -> {
					String v = text(n, name);
					return v != null && v.toLowerCase(Locale.ROOT).startsWith(lit.asText().toLowerCase(Locale.ROOT));
				};
			case "co":
				return n -> {
					String v = text(n, name);
					return v != null && v.toLowerCase(Locale.ROOT).contains(lit.asText().toLowerCase(Locale.ROOT));
				};
			case "gt":
				return n -> compareOrdered(at(n, name), lit) > 0;
			case "ge":
				return n -> compareOrdered(at(n, name), lit) >= 0;
			case "lt":
				return n -> compareOrdered(at(n, name), lit) < 0;
			case "le":
				return n -> compareOrdered(at(n, name), lit) <= 0;
			default:
				throw new IllegalArgumentException("Unsupported operator '" + op + "'");
			}
		}

		private static JsonNode literal(String t) {
			if (t.startsWith("'")) {
				return JSON.getNodeFactory().textNode(t.substring(1));
			}
			switch (t.toLowerCase(Locale.ROOT)) {
			case "true":
				return JSON.getNodeFactory().booleanNode(true);
			case "false":
				return JSON.getNodeFactory().booleanNode(false);
			case "null":
				return JSON.getNodeFactory().nullNode();
			default:
				try {
					return JSON.getNodeFactory().numberNode(new java.math.BigDecimal(t));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid literal '" + t + "'");
				}
			}
		}

		/** 0 when equal; text ignores case; a missing value equals only null. */
		private static int compare(JsonNode v, JsonNode lit) {
			boolean missing = v == null || v.isNull() || v.isMissingNode();
			if (lit.isNull()) {
				return missing ? 0 : 1;
			}
			if (missing) {
				return -1;
			}
			if (v.isArray()) {
				for (Iterator<JsonNode> it = v.elements(); it.hasNext();) {
					if (compare(it.next(), lit) == 0) {
						return 0;
					}
				}
				return 1;
			}
			return compareOrdered(v, lit);
		}

		private static int compareOrdered(JsonNode v, JsonNode lit) {
			if (v == null || v.isNull() || v.isMissingNode()) {
				return -1;
			}
			if (v.isNumber() && lit.isNumber()) {
				return v.decimalValue().compareTo(lit.decimalValue());
			}
			if (v.isBoolean() || lit.isBoolean()) {
				return v.asText().equalsIgnoreCase(lit.asText()) ? 0 : 1;
			}
			return v.asText().compareToIgnoreCase(lit.asText());
		}
	}
}
