/*
 * Part of the identity STAND-IN (IdentityStandIn.java), for starting the program and for its tests only:
 * Okta, OneLogin, CrashPlan and Google.
 */
package stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.Directory.Client;
import stubs.Directory.Grant;
import stubs.Directory.Kind;
import stubs.Directory.Realm;
import stubs.Directory.ServiceAccount;
import stubs.IdentityStandIn.Fail;
import stubs.IdentityStandIn.Req;
import stubs.IdentityStandIn.Res;

/**
 * Plays Okta (OIDC token/userinfo and the /api/v1 users, groups and app groups API), OneLogin (OIDC
 * token/me, API credentials token, /api/2/users and /api/1/groups), CrashPlan (the /api/v3/oauth/token code
 * exchange) and Google (OAuth token endpoint incl. service-account assertions, tokeninfo, userinfo, and the
 * Admin Directory API members/users calls) for the stand-in. Okta, OneLogin and CrashPlan realms are the host
 * names the program is set up with; Google realms are Workspace domains.
 */
final class OtherApis {

	private final Directory d;

	OtherApis(Directory d) {
		this.d = d;
	}

	/** Okta / OneLogin / CrashPlan: the path says which, the Host header which tenant. */
	Res byPath(Req r) {
		String path = String.join("/", r.segs);
		Kind kind;
		if (path.startsWith("oauth2/v1/") || path.startsWith("api/v1/") || path.equals(".well-known/openid-configuration")) {
			kind = Kind.OKTA;
		} else if (path.startsWith("oidc/2/") || path.equals("auth/oauth2/v2/token") || path.startsWith("api/1/") || path.startsWith("api/2/")) {
			kind = Kind.ONELOGIN;
		} else if (path.startsWith("api/v3/oauth/")) {
			kind = Kind.CRASHPLAN;
		} else {
			throw new Fail(IdentityStandIn.json(404, IdentityStandIn.obj().put("error", "not_found").put("error_description",
					"The identity stand-in serves nothing at https://" + r.host + r.rawPath)));
		}
		Realm x = d.realm(kind, r.host, false);
		if (x == null) {
			throw new Fail(IdentityStandIn.json(404, IdentityStandIn.obj().put("error", "not_found").put("error_description",
					"No " + kind.path() + " tenant " + r.host + " was put into the identity stand-in")));
		}
		switch (kind) {
		case OKTA:
			return okta(r, x, path);
		case ONELOGIN:
			return oneLogin(r, x, path);
		default:
			if (path.equals("api/v3/oauth/token")) {
				return oidcToken(r, x);
			}
			throw new Fail(oauthError(404, "invalid_request", "Unknown endpoint " + r.rawPath));
		}
	}

	// ------------------------------------------------------------------ shared OAuth / OIDC

	private static Res oauthError(int status, String error, String description) {
		return IdentityStandIn.json(status, IdentityStandIn.obj().put("error", error).put("error_description", description));
	}

	private static String issuer(Realm x) {
		return "https://" + x.name;
	}

	/** Token endpoint of Okta (/oauth2/v1/token), OneLogin (/oidc/2/token) and CrashPlan (/api/v3/oauth/token). */
	private Res oidcToken(Req r, Realm x) {
		if (!r.method.equals("POST")) {
			throw new Fail(oauthError(405, "invalid_request", "The endpoint only accepts POST requests."));
		}
		Map<String, String> p = r.params();
		String[] cred = r.clientCredentials(p);
		Client c = cred[0] == null ? null : x.clients.get(cred[0]);
		if (c == null || c.apiCredential) {
			throw new Fail(oauthError(401, "invalid_client", "Client authentication failed. Either the client or the client credentials are invalid."));
		}
		if (cred[1] == null ? !c.publicClient : !cred[1].equals(c.secret)) {
			throw new Fail(oauthError(401, "invalid_client", "The client secret supplied for a confidential client is invalid."));
		}
		String grantType = p.get("grant_type");
		Grant g;
		if ("authorization_code".equals(grantType)) {
			Grant code = d.takeCode(p.get("code"));
			if (code == null || code.kind != x.kind || !code.realm.equalsIgnoreCase(x.name) || !code.clientId.equals(c.id)) {
				throw new Fail(oauthError(400, "invalid_grant", "The authorization code is invalid or has expired."));
			}
			String redirect = p.get("redirect_uri");
			boolean redirectOk = (code.redirectUri == null || code.redirectUri.equals(redirect))
					&& (c.redirectUris.isEmpty() || (redirect == null && x.kind == Kind.CRASHPLAN) || c.redirectUris.contains(redirect));
			if (!redirectOk) {
				throw new Fail(oauthError(400, "invalid_grant", "The 'redirect_uri' does not match the redirection URI used in the authorization request."));
			}
			g = code.copy();
		} else if ("refresh_token".equals(grantType)) {
			Grant old = d.refreshTokens.get(p.get("refresh_token"));
			if (old == null || old.expiresAt <= Directory.now() || old.kind != x.kind || !old.realm.equalsIgnoreCase(x.name) || !old.clientId.equals(c.id)) {
				throw new Fail(oauthError(400, "invalid_grant", "The refresh token is invalid or expired."));
			}
			g = old.copy();
		} else if ("client_credentials".equals(grantType) && x.kind == Kind.OKTA) {
			g = new Grant();
			g.clientId = c.id;
			g.scope = p.getOrDefault("scope", "");
		} else {
			throw new Fail(oauthError(400, "unsupported_grant_type", "The authorization grant type is not supported by the authorization server. Configured grant types: [authorization_code, refresh_token]."));
		}
		if (g.userId != null && !x.users.containsKey(g.userId)) {
			throw new Fail(oauthError(400, "invalid_grant", "The user no longer exists."));
		}
		long now = Directory.now();
		g.kind = x.kind;
		g.realm = x.name;
		g.expiresAt = now + x.tokenLifetimeSeconds;
		ObjectNode u = g.userId == null ? null : x.users.get(g.userId);
		String access;
		if (x.kind == Kind.ONELOGIN) {
			access = Directory.randomToken(32);
		} else {
			ObjectNode claims = IdentityStandIn.obj();
			claims.put("ver", 1);
			claims.put("jti", "AT." + Directory.randomToken(16));
			claims.put("iss", issuer(x));
			claims.put("aud", issuer(x));
			claims.put("iat", now);
			claims.put("exp", g.expiresAt);
			claims.put("cid", c.id);
			if (u != null) {
				claims.put("uid", g.userId);
				claims.put("sub", x.kind == Kind.CRASHPLAN ? username(x, u) : email(x, u));
			} else {
				claims.put("sub", c.id);
			}
			claims.set("scp", Directory.JSON.valueToTree(Arrays.asList(String.valueOf(g.scope).split("\\s+"))));
			access = d.sign(claims);
		}
		d.accessTokens.put(access, g);
		ObjectNode out = IdentityStandIn.obj();
		out.put("token_type", x.kind == Kind.CRASHPLAN ? "bearer" : "Bearer");
		out.put("expires_in", x.tokenLifetimeSeconds);
		out.put("access_token", access);
		out.put("scope", g.scope);
		if (u != null && String.valueOf(g.scope).contains("openid")) {
			out.put("id_token", idToken(x, g, u, issuer(x) + (x.kind == Kind.ONELOGIN ? "/oidc/2" : "")));
		}
		if (u != null && (x.kind != Kind.OKTA || String.valueOf(g.scope).contains("offline_access"))) {
			String refresh = Directory.randomToken(32);
			Grant rg = g.copy();
			// Refresh tokens here always last 30 days from issue, whatever the realm's
			// tokenLifetimeSeconds is; in Okta their lifetime comes from the authorization
			// server's access policy rules.
			rg.expiresAt = now + 30L * 24 * 3600;
			d.refreshTokens.put(refresh, rg);
			out.put("refresh_token", refresh);
		}
		return IdentityStandIn.json(200, out);
	}

	private String idToken(Realm x, Grant g, ObjectNode u, String iss) {
		long now = Directory.now();
		ObjectNode id = IdentityStandIn.obj();
		id.put("iss", iss);
		id.put("aud", g.clientId);
		id.put("sub", String.valueOf(Directory.text(u, "id")));
		id.put("iat", now);
		id.put("exp", g.expiresAt);
		id.put("email", email(x, u));
		id.put("preferred_username", username(x, u));
		id.put("name", fullName(x, u));
		if (g.nonce != null) {
			id.put("nonce", g.nonce);
		}
		return d.sign(id);
	}

	private static String email(Realm x, ObjectNode u) {
		switch (x.kind) {
		case OKTA:
			return Directory.text(u, "profile.email");
		case GOOGLE:
			return Directory.text(u, "primaryEmail");
		case CRASHPLAN: {
			String e = Directory.text(u, "email");
			return e != null ? e : Directory.text(u, "username");
		}
		default:
			return Directory.text(u, "email");
		}
	}

	private static String username(Realm x, ObjectNode u) {
		switch (x.kind) {
		case OKTA:
			return Directory.text(u, "profile.login");
		case GOOGLE:
			return Directory.text(u, "primaryEmail");
		default:
			return Directory.text(u, "username");
		}
	}

	private static String fullName(Realm x, ObjectNode u) {
		String first;
		String last;
		switch (x.kind) {
		case OKTA:
			first = Directory.text(u, "profile.firstName");
			last = Directory.text(u, "profile.lastName");
			break;
		case GOOGLE:
			return Directory.text(u, "name.fullName");
		default:
			first = Directory.text(u, "firstname");
			last = Directory.text(u, "lastname");
		}
		String n = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
		return n.isEmpty() ? username(x, u) : n;
	}

	/** The user behind a valid bearer token of this realm, or a 401 answer. */
	private ObjectNode tokenUser(Req r, Realm x, String resource) {
		Grant g = d.access(r.bearer());
		ObjectNode u = g == null || g.kind != x.kind || !g.realm.equalsIgnoreCase(x.name) || g.userId == null ? null : x.users.get(g.userId);
		if (u == null) {
			Res res = oauthError(401, "invalid_token", "The access token is invalid.");
			res.header("WWW-Authenticate", "Bearer authorization_uri=\"" + issuer(x) + "/oauth2/v1/authorize\", realm=\"" + issuer(x)
					+ "\", scope=\"openid\", error=\"invalid_token\", error_description=\"The access token is invalid.\", resource=\"" + resource + "\"");
			throw new Fail(res);
		}
		return u;
	}

	private ObjectNode userInfo(Realm x, ObjectNode u) {
		ObjectNode n = IdentityStandIn.obj();
		n.put("sub", String.valueOf(Directory.text(u, "id")));
		n.put("name", fullName(x, u));
		n.put("email", email(x, u));
		n.put("preferred_username", username(x, u));
		if (x.kind == Kind.OKTA) {
			n.put("locale", Directory.text(u, "profile.locale") != null ? Directory.text(u, "profile.locale") : "en-US");
			n.put("given_name", Directory.text(u, "profile.firstName"));
			n.put("family_name", Directory.text(u, "profile.lastName"));
			// The time zone is one fixed value for every user here; Okta fills zoneinfo from the
			// user's own profile.
			n.put("zoneinfo", "America/Los_Angeles");
			n.put("updated_at", Instant.parse(Directory.text(u, "lastUpdated")).getEpochSecond());
			n.put("email_verified", true);
		} else {
			n.put("given_name", Directory.text(u, "firstname"));
			n.put("family_name", Directory.text(u, "lastname"));
			n.put("updated_at", Instant.parse(Directory.text(u, "updated_at")).getEpochSecond());
		}
		return n;
	}

	private ObjectNode oidcMetadata(Realm x, String base) {
		ObjectNode n = IdentityStandIn.obj();
		n.put("issuer", issuer(x) + (x.kind == Kind.ONELOGIN ? "/oidc/2" : ""));
		n.put("authorization_endpoint", base + "/auth");
		n.put("token_endpoint", base + "/token");
		n.put("userinfo_endpoint", base + (x.kind == Kind.ONELOGIN ? "/me" : "/userinfo"));
		n.put("jwks_uri", base + (x.kind == Kind.ONELOGIN ? "/certs" : "/keys"));
		n.putArray("response_types_supported").add("code");
		n.putArray("grant_types_supported").add("authorization_code").add("refresh_token");
		n.putArray("subject_types_supported").add("public");
		n.putArray("id_token_signing_alg_values_supported").add("RS256");
		n.putArray("token_endpoint_auth_methods_supported").add("client_secret_basic").add("client_secret_post");
		return n;
	}

	// ------------------------------------------------------------------ Okta

	private Res okta(Req r, Realm x, String path) {
		switch (path) {
		case "oauth2/v1/token":
			return oidcToken(r, x);
		case "oauth2/v1/userinfo":
			return IdentityStandIn.json(200, userInfo(x, tokenUser(r, x, "/oauth2/v1/userinfo")));
		case "oauth2/v1/keys":
			return IdentityStandIn.json(200, d.jwks());
		case ".well-known/openid-configuration":
			return IdentityStandIn.json(200, oidcMetadata(x, issuer(x) + "/oauth2/v1"));
		default:
			break;
		}
		if (!path.startsWith("api/v1/")) {
			throw new Fail(oktaError(404, "E0000007", "Not found: Resource not found: " + r.rawPath + " (Resource)"));
		}
		String ssws = r.credential("SSWS");
		Grant bearer = d.access(r.bearer());
		boolean ok = (ssws != null && x.apiTokens.contains(ssws)) || (bearer != null && bearer.kind == Kind.OKTA
				&& bearer.realm.equalsIgnoreCase(x.name) && String.valueOf(bearer.scope).contains("okta."));
		if (!ok) {
			throw new Fail(oktaError(401, "E0000011", "Invalid token provided"));
		}
		if (!r.method.equals("GET")) {
			throw new Fail(oktaError(405, "E0000022", "The endpoint does not support the provided HTTP method"));
		}
		List<String> s = r.segs.subList(2, r.segs.size());
		String what = s.get(0);
		if (what.equals("users")) {
			if (s.size() == 1) {
				List<ObjectNode> users = new ArrayList<>(x.users.values());
				String q = r.query.get("q");
				if (q != null) {
					String ql = q.toLowerCase(Locale.ROOT);
					users.removeIf(u -> !List.of("profile.firstName", "profile.lastName", "profile.email").stream()
							.map(f -> Directory.text(u, f)).anyMatch(v -> v != null && v.toLowerCase(Locale.ROOT).startsWith(ql)));
				}
				filter(r, users);
				users.replaceAll(u -> oktaUser(r, u));
				return oktaPage(r, users, q != null ? 10 : 200, 200);
			}
			ObjectNode u = x.user(s.get(1), false);
			if (u == null) {
				throw new Fail(oktaError(404, "E0000007", "Not found: Resource not found: " + s.get(1) + " (User)"));
			}
			if (s.size() == 2) {
				return IdentityStandIn.json(200, oktaUser(r, u));
			}
			if (s.size() == 3 && s.get(2).equals("groups")) {
				ArrayNode out = Directory.JSON.createArrayNode();
				x.groupsOf(Directory.text(u, "id")).forEach(grp -> out.add(oktaGroup(r, grp)));
				return IdentityStandIn.json(200, out);
			}
		} else if (what.equals("groups")) {
			if (s.size() == 1) {
				List<ObjectNode> groups = new ArrayList<>(x.groups.values());
				String q = r.query.get("q");
				if (q != null) {
					groups.removeIf(grp -> !String.valueOf(Directory.text(grp, "profile.name")).toLowerCase(Locale.ROOT).startsWith(q.toLowerCase(Locale.ROOT)));
				}
				filter(r, groups);
				List<ObjectNode> shown = new ArrayList<>();
				groups.forEach(grp -> shown.add(oktaGroup(r, grp)));
				return oktaPage(r, shown, q != null ? 10 : 10000, 10000);
			}
			ObjectNode grp = x.groups.get(s.get(1));
			if (grp == null) {
				throw new Fail(oktaError(404, "E0000007", "Not found: Resource not found: " + s.get(1) + " (UserGroup)"));
			}
			if (s.size() == 2) {
				return IdentityStandIn.json(200, oktaGroup(r, grp));
			}
			if (s.size() == 3 && s.get(2).equals("users")) {
				List<ObjectNode> members = new ArrayList<>(x.membersOf(s.get(1)));
				members.replaceAll(u -> oktaUser(r, u));
				return oktaPage(r, members, 1000, 10000);
			}
		} else if (what.equals("apps") && s.size() == 3 && s.get(2).equals("groups")) {
			Client app = x.clients.get(s.get(1));
			if (app == null) {
				throw new Fail(oktaError(404, "E0000007", "Not found: Resource not found: " + s.get(1) + " (AppInstance)"));
			}
			List<ObjectNode> assigned = new ArrayList<>();
			int priority = 0;
			for (String key : app.groupIds) {
				ObjectNode grp = x.group(key, true);
				if (grp == null) {
					continue;
				}
				String gid = Directory.text(grp, "id");
				ObjectNode a = IdentityStandIn.obj();
				a.put("id", gid);
				a.put("lastUpdated", Directory.text(grp, "lastUpdated"));
				a.put("priority", priority++);
				a.putNull("profile");
				a.putObject("_links").putObject("group").put("href", issuer(x) + "/api/v1/groups/" + gid);
				assigned.add(a);
			}
			return oktaPage(r, assigned, 20, 200);
		}
		throw new Fail(oktaError(404, "E0000007", "Not found: Resource not found: " + r.rawPath + " (Resource)"));
	}

	private static void filter(Req r, List<ObjectNode> items) {
		for (String param : List.of("filter", "search")) {
			String f = r.query.get(param);
			if (f != null) {
				Predicate<JsonNode> p;
				try {
					p = Directory.Filter.parse(f);
				} catch (IllegalArgumentException e) {
					throw new Fail(oktaError(400, "E0000031", "Invalid search criteria."));
				}
				items.removeIf(n -> !p.test(n));
			}
		}
	}

	/** One Okta page: limit / after cursor, with Link headers for self and next. */
	private static Res oktaPage(Req r, List<ObjectNode> items, int defaultLimit, int maxLimit) {
		int limit = defaultLimit;
		if (r.query.get("limit") != null) {
			try {
				limit = Math.max(1, Math.min(maxLimit, Integer.parseInt(r.query.get("limit"))));
			} catch (NumberFormatException e) {
				throw new Fail(oktaError(400, "E0000001", "Api validation failed: limit"));
			}
		}
		int start = 0;
		String after = r.query.get("after");
		if (after != null) {
			for (int i = 0; i < items.size(); i++) {
				if (after.equals(Directory.text(items.get(i), "id"))) {
					start = i + 1;
				}
			}
		}
		int end = Math.min(items.size(), start + limit);
		ArrayNode out = Directory.JSON.createArrayNode();
		for (int i = start; i < end; i++) {
			out.add(items.get(i));
		}
		StringBuilder keep = new StringBuilder();
		for (String p : List.of("q", "filter", "search")) {
			if (r.query.get(p) != null) {
				keep.append('&').append(p).append('=').append(URLEncoder.encode(r.query.get(p), StandardCharsets.UTF_8));
			}
		}
		String self = r.base() + r.rawPath;
		String link = "<" + self + "?limit=" + limit + keep + ">; rel=\"self\"";
		if (end < items.size()) {
			link += ", <" + self + "?after=" + URLEncoder.encode(Directory.text(items.get(end - 1), "id"), StandardCharsets.UTF_8)
					+ "&limit=" + limit + keep + ">; rel=\"next\"";
		}
		return IdentityStandIn.json(200, out).header("Link", link);
	}

	private static ObjectNode oktaUser(Req r, ObjectNode u) {
		ObjectNode n = u.deepCopy();
		n.putObject("_links").putObject("self").put("href", r.base() + "/api/v1/users/" + Directory.text(u, "id"));
		return n;
	}

	private static ObjectNode oktaGroup(Req r, ObjectNode g) {
		ObjectNode n = g.deepCopy();
		ObjectNode links = n.putObject("_links");
		links.putObject("logo").put("href", r.base() + "/img/logos/groups/okta-medium.png");
		links.putObject("users").put("href", r.base() + "/api/v1/groups/" + Directory.text(g, "id") + "/users");
		links.putObject("apps").put("href", r.base() + "/api/v1/groups/" + Directory.text(g, "id") + "/apps");
		return n;
	}

	private static Res oktaError(int status, String code, String summary) {
		ObjectNode n = IdentityStandIn.obj();
		n.put("errorCode", code);
		n.put("errorSummary", summary);
		n.put("errorLink", code);
		n.put("errorId", "oae" + Directory.randomToken(16));
		n.putArray("errorCauses");
		return IdentityStandIn.json(status, n);
	}

	// ------------------------------------------------------------------ OneLogin

	private Res oneLogin(Req r, Realm x, String path) {
		switch (path) {
		case "oidc/2/token":
			return oidcToken(r, x);
		case "oidc/2/me":
			return IdentityStandIn.json(200, userInfo(x, tokenUser(r, x, "/oidc/2/me")));
		case "oidc/2/certs":
			return IdentityStandIn.json(200, d.jwks());
		case "oidc/2/.well-known/openid-configuration":
			return IdentityStandIn.json(200, oidcMetadata(x, issuer(x) + "/oidc/2"));
		case "auth/oauth2/v2/token":
			return oneLoginApiToken(r, x);
		default:
			break;
		}
		boolean v1 = path.startsWith("api/1/");
		Grant g = d.access(r.bearer());
		if (g == null || g.kind != Kind.ONELOGIN || !g.realm.equalsIgnoreCase(x.name) || !"api".equals(g.scope)) {
			throw new Fail(v1 ? oneLoginV1(401, "Unauthorized", "Authentication Failure", null)
					: IdentityStandIn.json(401, IdentityStandIn.obj().put("statusCode", 401).put("name", "Unauthorized").put("message", "Authentication Failure")));
		}
		if (!r.method.equals("GET")) {
			throw new Fail(IdentityStandIn.json(405, IdentityStandIn.obj().put("statusCode", 405).put("name", "MethodNotAllowed").put("message", "Method Not Allowed")));
		}
		List<String> s = r.segs.subList(2, r.segs.size());
		if (!v1 && s.get(0).equals("users")) {
			if (s.size() == 1) {
				return oneLoginUsers(r, x);
			}
			ObjectNode u = x.users.get(s.get(1));
			if (u == null || s.size() > 2) {
				throw new Fail(IdentityStandIn.json(404, IdentityStandIn.obj().put("statusCode", 404).put("name", "NotFoundError").put("message", "Not Found")));
			}
			return IdentityStandIn.json(200, oneLoginUser(x, u));
		}
		if (v1 && s.get(0).equals("groups")) {
			List<ObjectNode> groups = new ArrayList<>(x.groups.values());
			if (s.size() == 2) {
				ObjectNode grp = x.groups.get(s.get(1));
				if (grp == null) {
					throw new Fail(oneLoginV1(404, "not found", "Group not found", null));
				}
				return oneLoginV1(200, "success", "Success", List.of(grp));
			}
			int start = 0;
			String cursor = r.query.get("after_cursor");
			if (cursor != null) {
				try {
					start = Integer.parseInt(new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8));
				} catch (RuntimeException e) {
					throw new Fail(oneLoginV1(400, "bad request", "Invalid cursor", null));
				}
			}
			int end = Math.min(groups.size(), start + 50);
			ObjectNode body = oneLoginV1Body(200, "success", "Success", groups.subList(Math.min(start, end), end));
			ObjectNode pg = (ObjectNode) body.get("pagination");
			if (end < groups.size()) {
				String next = Directory.b64(String.valueOf(end).getBytes(StandardCharsets.UTF_8));
				pg.put("after_cursor", next);
				pg.put("next_link", r.base() + "/api/1/groups?after_cursor=" + next);
			}
			if (start > 0) {
				String prev = Directory.b64(String.valueOf(Math.max(0, start - 50)).getBytes(StandardCharsets.UTF_8));
				pg.put("before_cursor", prev);
				pg.put("previous_link", r.base() + "/api/1/groups?after_cursor=" + prev);
			}
			return IdentityStandIn.json(200, body);
		}
		throw new Fail(IdentityStandIn.json(404, IdentityStandIn.obj().put("statusCode", 404).put("name", "NotFoundError").put("message", "Not Found")));
	}

	private static JsonNode readJson(byte[] b) {
		try {
			return Directory.JSON.readTree(b);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** /auth/oauth2/v2/token: client_credentials for an API credential, given in the Authorization header or the body. */
	private Res oneLoginApiToken(Req r, Realm x) {
		if (!r.method.equals("POST")) {
			throw new Fail(oneLoginV1(405, "method not allowed", "Method Not Allowed", null));
		}
		Map<String, String> p = r.params();
		String id = p.get("client_id");
		String secret = p.get("client_secret");
		String auth = r.header("Authorization");
		if (auth != null && auth.toLowerCase(Locale.ROOT).startsWith("basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			id = pair[0];
			secret = pair.length > 1 ? pair[1] : null;
		} else if (auth != null && auth.contains("client_id:")) {
			for (String part : auth.split(",")) {
				String t = part.trim();
				if (t.startsWith("client_id:")) {
					id = t.substring("client_id:".length()).trim();
				} else if (t.startsWith("client_secret:")) {
					secret = t.substring("client_secret:".length()).trim();
				}
			}
		}
		if (!"client_credentials".equals(p.get("grant_type"))) {
			throw new Fail(oneLoginV1(400, "bad request", "grant_type is incorrect/absent", null));
		}
		Client c = id == null ? null : x.clients.get(id);
		if (c == null || !c.apiCredential || secret == null || !secret.equals(c.secret)) {
			throw new Fail(oneLoginV1(401, "Unauthorized", "Authentication Failure", null));
		}
		Grant g = new Grant();
		g.kind = Kind.ONELOGIN;
		g.realm = x.name;
		g.clientId = c.id;
		g.scope = "api";
		g.expiresAt = Directory.now() + x.tokenLifetimeSeconds;
		String token = Directory.randomToken(32);
		d.accessTokens.put(token, g);
		ObjectNode out = IdentityStandIn.obj();
		out.put("access_token", token);
		out.put("created_at", Instant.now().toString());
		out.put("expires_in", x.tokenLifetimeSeconds);
		out.put("refresh_token", Directory.randomToken(32));
		out.put("token_type", "bearer");
		// account_id here is the absolute value of the host name's hash modulo 1000000, so it
		// stays the same for a tenant but is not a real account number; OneLogin returns the
		// account's own id.
		out.put("account_id", Math.abs(x.name.hashCode() % 1000000));
		return IdentityStandIn.json(200, out);
	}

	/** /api/2/users with OneLogin's filters (email, username, firstname, lastname, group_id, id, state, status; '*' wildcards) and page / limit. */
	private Res oneLoginUsers(Req r, Realm x) {
		List<ObjectNode> users = new ArrayList<>();
		for (ObjectNode u : x.users.values()) {
			users.add(oneLoginUser(x, u));
		}
		for (String f : List.of("email", "username", "firstname", "lastname", "group_id", "id", "state", "status")) {
			String want = r.query.get(f);
			if (want == null) {
				continue;
			}
			String regex = "(?i)" + Arrays.stream(want.split("\\*", -1)).map(java.util.regex.Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("");
			users.removeIf(u -> {
				String v = Directory.text(u, f);
				return v == null || !v.matches(regex);
			});
		}
		int limit = 50;
		int page = 1;
		try {
			if (r.query.get("limit") != null) {
				limit = Math.max(1, Math.min(1000, Integer.parseInt(r.query.get("limit"))));
			}
			if (r.query.get("page") != null) {
				page = Math.max(1, Integer.parseInt(r.query.get("page")));
			}
		} catch (NumberFormatException e) {
			throw new Fail(IdentityStandIn.json(400, IdentityStandIn.obj().put("statusCode", 400).put("name", "BadRequestError").put("message", "Invalid paging parameter")));
		}
		int total = users.size();
		int pages = Math.max(1, (total + limit - 1) / limit);
		int start = Math.min(total, (page - 1) * limit);
		int end = Math.min(total, start + limit);
		ArrayNode out = Directory.JSON.createArrayNode();
		users.subList(start, end).forEach(out::add);
		StringBuilder keep = new StringBuilder();
		r.query.forEach((k, v) -> {
			if (!k.equals("page") && !k.equals("limit")) {
				keep.append('&').append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
			}
		});
		String base = r.base() + r.rawPath + "?limit=" + limit + keep + "&page=";
		StringBuilder link = new StringBuilder("<" + base + "1>; rel=\"first\", <" + base + pages + ">; rel=\"last\"");
		if (page < pages) {
			link.append(", <").append(base).append(page + 1).append(">; rel=\"next\"");
		}
		if (page > 1) {
			link.append(", <").append(base).append(page - 1).append(">; rel=\"prev\"");
		}
		return IdentityStandIn.json(200, out).header("Total-Count", String.valueOf(total)).header("Total-Pages", String.valueOf(pages))
				.header("Current-Page", String.valueOf(page)).header("Page-Items", String.valueOf(end - start)).header("Link", link.toString());
	}

	private static ObjectNode oneLoginUser(Realm x, ObjectNode u) {
		ObjectNode n = u.deepCopy();
		List<ObjectNode> groups = x.groupsOf(Directory.text(u, "id"));
		if (groups.isEmpty()) {
			n.putNull("group_id");
		} else {
			n.set("group_id", groups.get(0).get("id"));
		}
		return n;
	}

	private static Res oneLoginV1(int code, String type, String message, List<ObjectNode> data) {
		return IdentityStandIn.json(code, oneLoginV1Body(code, type, message, data));
	}

	private static ObjectNode oneLoginV1Body(int code, String type, String message, List<ObjectNode> data) {
		ObjectNode n = IdentityStandIn.obj();
		n.putObject("status").put("error", code >= 400).put("code", code).put("type", type).put("message", message);
		if (data != null) {
			ObjectNode pg = n.putObject("pagination");
			pg.putNull("before_cursor");
			pg.putNull("after_cursor");
			pg.putNull("previous_link");
			pg.putNull("next_link");
			ArrayNode arr = n.putArray("data");
			data.forEach(arr::add);
		}
		return n;
	}

	// ------------------------------------------------------------------ Google

	Res google(Req r) {
		String path = String.join("/", r.segs);
		switch (r.host + "/" + path) {
		case "oauth2.googleapis.com/token":
		case "accounts.google.com/o/oauth2/token":
		case "www.googleapis.com/oauth2/v4/token":
		case "www.googleapis.com/oauth2/v3/token":
			return googleToken(r);
		case "oauth2.googleapis.com/tokeninfo":
		case "www.googleapis.com/oauth2/v3/tokeninfo":
		case "www.googleapis.com/oauth2/v1/tokeninfo":
			return tokenInfo(r);
		case "www.googleapis.com/oauth2/v3/userinfo":
		// Both userinfo versions get the v3 shape here, with sub and email_verified; Google's v2
		// endpoint answers with id and verified_email instead.
		case "www.googleapis.com/oauth2/v2/userinfo":
			return googleUserInfo(r);
		case "www.googleapis.com/oauth2/v3/certs":
			return IdentityStandIn.json(200, d.jwks());
		default:
			break;
		}
		if (path.startsWith("admin/directory/v1/") && (r.host.equals("www.googleapis.com") || r.host.equals("admin.googleapis.com"))) {
			return directoryApi(r, r.segs.subList(3, r.segs.size()));
		}
		throw new Fail(googleError(404, "Not Found", "notFound"));
	}

	private ServiceAccount serviceAccount(String email, Realm[] realmOut) {
		for (Realm x : d.realms(Kind.GOOGLE)) {
			ServiceAccount sa = email == null ? null : x.serviceAccounts.get(email.toLowerCase(Locale.ROOT));
			if (sa != null) {
				realmOut[0] = x;
				return sa;
			}
		}
		return null;
	}

	private Res googleToken(Req r) {
		if (!r.method.equals("POST")) {
			throw new Fail(googleError(405, "Method Not Allowed", "httpMethodNotAllowed"));
		}
		Map<String, String> p = r.params();
		String grantType = p.get("grant_type");
		long now = Directory.now();
		if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grantType)) {
			String[] parts = String.valueOf(p.get("assertion")).split("\\.");
			if (parts.length != 3) {
				throw new Fail(oauthError(400, "invalid_grant", "Invalid JWT: the assertion is not a signed JWT."));
			}
			ObjectNode claims = (ObjectNode) readJson(Base64.getUrlDecoder().decode(parts[1]));
			Realm[] realm = new Realm[1];
			ServiceAccount sa = serviceAccount(Directory.text(claims, "iss"), realm);
			if (sa == null) {
				throw new Fail(oauthError(400, "invalid_grant", "Invalid grant: account not found"));
			}
			try {
				Signature s = Signature.getInstance("SHA256withRSA");
				s.initVerify(sa.key);
				s.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
				if (!s.verify(Base64.getUrlDecoder().decode(parts[2]))) {
					throw new Fail(oauthError(400, "invalid_grant", "Invalid JWT Signature."));
				}
			} catch (java.security.GeneralSecurityException e) {
				throw new Fail(oauthError(400, "invalid_grant", "Invalid JWT Signature."));
			}
			long exp = claims.path("exp").asLong(0);
			long iat = claims.path("iat").asLong(0);
			if (exp <= now || iat > now + 300 || exp - iat > 3600) {
				throw new Fail(oauthError(400, "invalid_grant",
						"Invalid JWT: Token must be a short-lived token (60 minutes) and in a reasonable timeframe. Check your iat and exp values in the JWT claim."));
			}
			String aud = String.valueOf(Directory.text(claims, "aud"));
			if (!aud.equals("https://oauth2.googleapis.com/token") && !aud.equals("https://accounts.google.com/o/oauth2/token")
					&& !aud.equals("https://www.googleapis.com/oauth2/v4/token")) {
				throw new Fail(oauthError(400, "invalid_grant", "Invalid JWT: Failed audience check."));
			}
			String scope = Directory.text(claims, "scope");
			if (scope == null || scope.isBlank()) {
				throw new Fail(oauthError(400, "invalid_scope", "Invalid OAuth scope or ID token audience provided."));
			}
			Grant g = new Grant();
			g.kind = Kind.GOOGLE;
			g.realm = realm[0].name;
			g.clientId = sa.clientId;
			g.scope = scope;
			String sub = Directory.text(claims, "sub");
			if (sub != null) {
				ObjectNode u = realm[0].user(sub, false);
				if (u == null) {
					throw new Fail(oauthError(400, "invalid_grant", "Invalid email or User ID"));
				}
				Set<String> asked = new LinkedHashSet<>(Arrays.asList(scope.trim().split("\\s+")));
				if (!sa.scopes.isEmpty() && !sa.scopes.containsAll(asked)) {
					throw new Fail(oauthError(401, "unauthorized_client",
							"Client is unauthorized to retrieve access tokens using this method, or client not authorized for any of the scopes requested."));
				}
				g.userId = Directory.text(u, "id");
			}
			g.expiresAt = now + Math.min(3599, realm[0].tokenLifetimeSeconds);
			String token = "ya29.c." + Directory.randomToken(60);
			d.accessTokens.put(token, g);
			ObjectNode out = IdentityStandIn.obj();
			out.put("access_token", token);
			out.put("expires_in", g.expiresAt - now);
			out.put("token_type", "Bearer");
			return IdentityStandIn.json(200, out);
		}
		String[] cred = r.clientCredentials(p);
		Realm x = null;
		Client c = null;
		for (Realm each : d.realms(Kind.GOOGLE)) {
			if (cred[0] != null && each.clients.containsKey(cred[0])) {
				x = each;
				c = each.clients.get(cred[0]);
			}
		}
		if (c == null) {
			throw new Fail(oauthError(401, "invalid_client", "The OAuth client was not found."));
		}
		if (cred[1] == null ? !c.publicClient : !cred[1].equals(c.secret)) {
			throw new Fail(oauthError(401, "invalid_client", "Unauthorized"));
		}
		Grant g;
		if ("authorization_code".equals(grantType)) {
			Grant code = d.takeCode(p.get("code"));
			if (code == null || code.kind != Kind.GOOGLE || !code.realm.equalsIgnoreCase(x.name) || !code.clientId.equals(c.id)) {
				throw new Fail(oauthError(400, "invalid_grant", "Bad Request"));
			}
			String redirect = p.get("redirect_uri");
			if ((code.redirectUri != null && !code.redirectUri.equals(redirect)) || (!c.redirectUris.isEmpty() && !c.redirectUris.contains(redirect))) {
				throw new Fail(oauthError(400, "redirect_uri_mismatch", "Bad Request"));
			}
			g = code.copy();
		} else if ("refresh_token".equals(grantType)) {
			Grant old = d.refreshTokens.get(p.get("refresh_token"));
			if (old == null || old.kind != Kind.GOOGLE || !old.clientId.equals(c.id)) {
				throw new Fail(oauthError(400, "invalid_grant", "Token has been expired or revoked."));
			}
			g = old.copy();
		} else {
			throw new Fail(oauthError(400, "unsupported_grant_type", "Invalid grant_type: " + grantType));
		}
		ObjectNode u = x.users.get(g.userId);
		if (u == null) {
			throw new Fail(oauthError(400, "invalid_grant", "Bad Request"));
		}
		g.expiresAt = now + Math.min(3599, x.tokenLifetimeSeconds);
		String token = "ya29.a0" + Directory.randomToken(60);
		d.accessTokens.put(token, g);
		ObjectNode out = IdentityStandIn.obj();
		out.put("access_token", token);
		out.put("expires_in", g.expiresAt - now);
		out.put("scope", g.scope);
		out.put("token_type", "Bearer");
		if (String.valueOf(g.scope).contains("openid")) {
			String mail = Directory.text(u, "primaryEmail");
			ObjectNode id = IdentityStandIn.obj();
			id.put("iss", "https://accounts.google.com");
			id.put("azp", c.id);
			id.put("aud", c.id);
			id.put("sub", Directory.text(u, "id"));
			if (mail != null && mail.toLowerCase(Locale.ROOT).endsWith("@" + x.name.toLowerCase(Locale.ROOT))) {
				id.put("hd", x.name);
			}
			id.put("email", mail);
			id.put("email_verified", true);
			// at_hash here is random text with no tie to the access token; Google puts there a
			// hash derived from the access token it issues with the id token, so a client that
			// checks at_hash against the token will reject this one.
			id.put("at_hash", Directory.randomToken(16));
			if (g.nonce != null) {
				id.put("nonce", g.nonce);
			}
			id.put("name", Directory.text(u, "name.fullName"));
			id.put("given_name", Directory.text(u, "name.givenName"));
			id.put("family_name", Directory.text(u, "name.familyName"));
			id.put("iat", now);
			id.put("exp", g.expiresAt);
			out.put("id_token", d.sign(id));
		}
		// Every authorization_code exchange gets a refresh token here; Google gives one only when
		// the authorization request asked for offline access.
		if ("authorization_code".equals(grantType)) {
			String refresh = "1//0" + Directory.randomToken(40);
			Grant rg = g.copy();
			rg.expiresAt = Long.MAX_VALUE;
			d.refreshTokens.put(refresh, rg);
			out.put("refresh_token", refresh);
		}
		return IdentityStandIn.json(200, out);
	}

	/** tokeninfo?id_token= (claims of an id token it signed, values as text) or ?access_token=. */
	private Res tokenInfo(Req r) {
		Map<String, String> p = r.method.equals("POST") ? r.params() : r.query;
		String idToken = p.get("id_token");
		if (idToken != null) {
			ObjectNode claims = d.verify(idToken);
			if (claims == null || !"https://accounts.google.com".equals(Directory.text(claims, "iss"))) {
				throw new Fail(oauthError(400, "invalid_token", "Invalid Value"));
			}
			ObjectNode out = IdentityStandIn.obj();
			claims.properties().forEach(e -> out.put(e.getKey(), e.getValue().asText()));
			out.put("alg", "RS256");
			out.put("kid", d.keyId);
			out.put("typ", "JWT");
			return IdentityStandIn.json(200, out);
		}
		Grant g = d.access(p.get("access_token"));
		if (g == null || g.kind != Kind.GOOGLE) {
			throw new Fail(oauthError(400, "invalid_token", "Invalid Value"));
		}
		Realm x = d.realm(Kind.GOOGLE, g.realm, false);
		ObjectNode out = IdentityStandIn.obj();
		out.put("azp", g.clientId);
		out.put("aud", g.clientId);
		ObjectNode u = x == null || g.userId == null ? null : x.users.get(g.userId);
		if (u != null) {
			out.put("sub", g.userId);
		}
		out.put("scope", g.scope);
		out.put("exp", String.valueOf(g.expiresAt));
		out.put("expires_in", String.valueOf(g.expiresAt - Directory.now()));
		if (u != null) {
			out.put("email", Directory.text(u, "primaryEmail"));
			out.put("email_verified", "true");
		}
		// access_type is always online here, even for grants that came with a refresh token;
		// Google reports offline for those.
		out.put("access_type", "online");
		return IdentityStandIn.json(200, out);
	}

	private Res googleUserInfo(Req r) {
		Grant g = d.access(r.bearer());
		Realm x = g == null || g.kind != Kind.GOOGLE ? null : d.realm(Kind.GOOGLE, g.realm, false);
		ObjectNode u = x == null || g.userId == null ? null : x.users.get(g.userId);
		if (u == null) {
			throw new Fail(oauthError(401, "invalid_request", "Invalid Credentials"));
		}
		ObjectNode out = IdentityStandIn.obj();
		out.put("sub", g.userId);
		out.put("name", Directory.text(u, "name.fullName"));
		out.put("given_name", Directory.text(u, "name.givenName"));
		out.put("family_name", Directory.text(u, "name.familyName"));
		out.put("email", Directory.text(u, "primaryEmail"));
		out.put("email_verified", true);
		out.put("hd", x.name);
		return IdentityStandIn.json(200, out);
	}

	/** Admin SDK Directory API: groups/{key}, groups/{key}/members[/{key}], groups/{key}/hasMember/{key}, users/{key}. */
	private Res directoryApi(Req r, List<String> s) {
		Grant g = d.access(r.bearer());
		if (g == null || g.kind != Kind.GOOGLE) {
			Res res = googleError(401, r.bearer() == null ? "Login Required." : "Invalid Credentials", r.bearer() == null ? "required" : "authError");
			throw new Fail(res.header("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=\"invalid_token\""));
		}
		Realm x = d.realm(Kind.GOOGLE, g.realm, false);
		ObjectNode admin = x == null || g.userId == null ? null : x.users.get(g.userId);
		if (admin == null || !admin.path("isAdmin").asBoolean(false) || admin.path("suspended").asBoolean(false)) {
			throw new Fail(googleError(403, "Not Authorized to access this resource/api", "forbidden"));
		}
		if (!r.method.equals("GET")) {
			throw new Fail(googleError(405, "Method Not Allowed", "httpMethodNotAllowed"));
		}
		Set<String> scopes = new LinkedHashSet<>(Arrays.asList(String.valueOf(g.scope).split("\\s+")));
		String sp = "https://www.googleapis.com/auth/admin.directory.";
		if (s.isEmpty()) {
			throw new Fail(googleError(404, "Not Found", "notFound"));
		}
		if (s.get(0).equals("users") && s.size() == 2) {
			if (!scopes.contains(sp + "user.readonly") && !scopes.contains(sp + "user")) {
				throw new Fail(googleError(403, "Request had insufficient authentication scopes.", "insufficientPermissions"));
			}
			ObjectNode u = x.user(s.get(1), false);
			if (u == null) {
				throw new Fail(googleError(404, "Resource Not Found: userKey", "notFound"));
			}
			return IdentityStandIn.json(200, u);
		}
		if (s.get(0).equals("groups") && s.size() >= 2) {
			if (!scopes.contains(sp + "group.readonly") && !scopes.contains(sp + "group")
					&& !scopes.contains(sp + "group.member.readonly") && !scopes.contains(sp + "group.member")) {
				throw new Fail(googleError(403, "Request had insufficient authentication scopes.", "insufficientPermissions"));
			}
			ObjectNode grp = x.group(s.get(1), false);
			if (grp == null) {
				throw new Fail(googleError(404, "Resource Not Found: groupKey", "notFound"));
			}
			String gid = Directory.text(grp, "id");
			List<ObjectNode> members = x.membersOf(gid);
			if (s.size() == 2) {
				ObjectNode out = grp.deepCopy();
				out.put("directMembersCount", String.valueOf(members.size()));
				return IdentityStandIn.json(200, out);
			}
			if (s.get(2).equals("members") && s.size() == 3) {
				String roles = r.query.get("roles");
				// Members are all reported with role MEMBER, so a roles filter that leaves out
				// MEMBER empties the list here; Google also returns OWNER and MANAGER members for
				// such filters.
				if (roles != null && !Arrays.asList(roles.toUpperCase(Locale.ROOT).split(",")).contains("MEMBER")) {
					members = List.of();
				}
				int max = 200;
				if (r.query.get("maxResults") != null) {
					max = Math.max(1, Math.min(200, Integer.parseInt(r.query.get("maxResults"))));
				}
				int start = 0;
				String token = r.query.get("pageToken");
				if (token != null) {
					try {
						start = Integer.parseInt(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).substring(2));
					} catch (RuntimeException e) {
						throw new Fail(googleError(400, "Invalid Input: pageToken", "invalid"));
					}
				}
				int end = Math.min(members.size(), start + max);
				ObjectNode out = IdentityStandIn.obj();
				out.put("kind", "admin#directory#members");
				// The etag is new random text on each call; Google keeps a member list's etag
				// unchanged until the list changes, so a client that caches by etag never gets a
				// match here.
				out.put("etag", "\"" + Directory.randomToken(12) + "\"");
				if (end > start) {
					ArrayNode arr = out.putArray("members");
					for (int i = start; i < end; i++) {
						arr.add(member(members.get(i)));
					}
				}
				if (end < members.size()) {
					out.put("nextPageToken", Directory.b64(("o:" + end).getBytes(StandardCharsets.UTF_8)));
				}
				return IdentityStandIn.json(200, out);
			}
			if (s.size() == 4 && (s.get(2).equals("members") || s.get(2).equals("hasMember"))) {
				ObjectNode u = x.user(s.get(3), false);
				boolean isMember = u != null && x.members.getOrDefault(gid, new LinkedHashSet<>()).contains(Directory.text(u, "id"));
				if (s.get(2).equals("hasMember")) {
					if (u == null) {
						throw new Fail(googleError(404, "Resource Not Found: memberKey", "notFound"));
					}
					return IdentityStandIn.json(200, IdentityStandIn.obj().put("isMember", isMember));
				}
				if (!isMember) {
					throw new Fail(googleError(404, "Resource Not Found: memberKey", "notFound"));
				}
				return IdentityStandIn.json(200, member(u));
			}
		}
		throw new Fail(googleError(404, "Not Found", "notFound"));
	}

	private static ObjectNode member(ObjectNode u) {
		ObjectNode m = IdentityStandIn.obj();
		m.put("kind", "admin#directory#member");
		m.put("etag", "\"" + Directory.b64(("m" + Directory.text(u, "id")).getBytes(StandardCharsets.UTF_8)) + "\"");
		m.put("id", Directory.text(u, "id"));
		m.put("email", Directory.text(u, "primaryEmail"));
		// Each member is a USER with role MEMBER here; Google also lists OWNER and MANAGER roles
		// and members of type GROUP or CUSTOMER.
		m.put("role", "MEMBER");
		m.put("type", "USER");
		m.put("status", u.path("suspended").asBoolean(false) ? "SUSPENDED" : "ACTIVE");
		return m;
	}

	private static Res googleError(int code, String message, String reason) {
		ObjectNode n = IdentityStandIn.obj();
		ObjectNode e = n.putObject("error");
		e.put("code", code);
		e.put("message", message);
		e.putArray("errors").addObject().put("message", message).put("domain", "global").put("reason", reason);
		return IdentityStandIn.json(code, n);
	}
}
