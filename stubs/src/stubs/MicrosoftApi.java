/*
 * Part of the identity STAND-IN (IdentityStandIn.java), for starting the program and for its tests only:
 * the Microsoft sign-in endpoints and Microsoft Graph.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.Directory.Change;
import stubs.Directory.Client;
import stubs.Directory.Grant;
import stubs.Directory.Kind;
import stubs.Directory.Realm;
import stubs.IdentityStandIn.Fail;
import stubs.IdentityStandIn.Req;
import stubs.IdentityStandIn.Res;

/**
 * Plays the Microsoft identity platform (login.microsoftonline.com / login.windows.net: v1 and v2 token
 * endpoints, user realm and instance discovery, OpenID metadata, signing keys) and Microsoft Graph (users,
 * groups, members, memberOf, group delta, licence details) for the stand-in.
 */
final class MicrosoftApi {

	private static final String GRAPH = IdentityStandIn.GRAPH_RESOURCE;
	private static final String GRAPH_APP_ID = "00000003-0000-0000-c000-000000000000";
	private static final List<String> USER_DEFAULT = List.of("businessPhones", "displayName", "givenName", "jobTitle", "mail",
			"mobilePhone", "officeLocation", "preferredLanguage", "surname", "userPrincipalName", "id");
	private static final Pattern KEY_SEGMENT = Pattern.compile("^([A-Za-z]+)\\('(.*)'\\)$");

	private final Directory d;

	MicrosoftApi(Directory d) {
		this.d = d;
	}

	// ------------------------------------------------------------------ identity platform

	Res identity(Req r) {
		List<String> s = r.segs;
		if (s.isEmpty()) {
			// the bare host answers, as a reachability check sees it
			return IdentityStandIn.json(200, IdentityStandIn.obj().put("service", "Microsoft identity platform (stand-in)"));
		}
		String rest = String.join("/", s.subList(1, s.size())).toLowerCase(Locale.ROOT);
		if (rest.equals("discovery/instance")) {
			return instanceDiscovery(r);
		}
		if (s.size() == 3 && s.get(0).equalsIgnoreCase("common") && s.get(1).equalsIgnoreCase("userrealm")) {
			return userRealm(s.get(2));
		}
		String tenant = s.get(0);
		switch (rest) {
		case "oauth2/token":
			return token(r, tenant, false);
		case "oauth2/v2.0/token":
			return token(r, tenant, true);
		case ".well-known/openid-configuration":
			return metadata(r, tenant, false);
		case "v2.0/.well-known/openid-configuration":
			return metadata(r, tenant, true);
		case "discovery/keys":
		case "discovery/v2.0/keys":
			return IdentityStandIn.json(200, d.jwks());
		default:
			throw new Fail(aadError(404, "invalid_request", 90002, "Unknown endpoint '" + r.rawPath + "'."));
		}
	}

	private static boolean tenantless(String t) {
		return t.equalsIgnoreCase("common") || t.equalsIgnoreCase("organizations") || t.equalsIgnoreCase("consumers");
	}

	private Realm tenant(String t) {
		Realm x = d.realm(Kind.MICROSOFT, t, false);
		if (x == null) {
			throw new Fail(aadError(400, "invalid_request", 90002, "Tenant '" + t
					+ "' not found. Check to make sure you have the correct tenant ID and are signing into the correct cloud."));
		}
		return x;
	}

	private Res instanceDiscovery(Req r) {
		String tenant = "common";
		String endpoint = r.query.get("authorization_endpoint");
		if (endpoint != null) {
			Matcher m = Pattern.compile("^https://[^/]+/([^/]+)/").matcher(endpoint);
			if (m.find()) {
				tenant = m.group(1);
			}
		}
		ObjectNode n = IdentityStandIn.obj();
		n.put("tenant_discovery_endpoint", "https://login.microsoftonline.com/" + tenant + "/v2.0/.well-known/openid-configuration");
		n.put("api-version", "1.1");
		ObjectNode meta = n.putArray("metadata").addObject();
		meta.put("preferred_network", "login.microsoftonline.com");
		meta.put("preferred_cache", "login.windows.net");
		meta.putArray("aliases").add("login.microsoftonline.com").add("login.windows.net").add("login.microsoft.com").add("sts.windows.net");
		return IdentityStandIn.json(200, n);
	}

	private Res userRealm(String user) {
		ObjectNode n = IdentityStandIn.obj().put("ver", "1.0");
		String domain = user.contains("@") ? user.substring(user.indexOf('@') + 1) : user;
		for (Realm x : d.realms(Kind.MICROSOFT)) {
			boolean ours = x.aliases.stream().anyMatch(domain::equalsIgnoreCase) || x.user(user, false) != null;
			if (ours) {
				n.put("account_type", "Managed");
				n.put("domain_name", domain);
				n.put("cloud_instance_name", "microsoftonline.com");
				n.put("cloud_audience_urn", "urn:federation:MicrosoftOnline");
				return IdentityStandIn.json(200, n);
			}
		}
		n.put("account_type", "Unknown");
		n.put("cloud_instance_name", "microsoftonline.com");
		return IdentityStandIn.json(200, n);
	}

	private Res metadata(Req r, String t, boolean v2) {
		String tid = tenantless(t) ? "{tenantid}" : tenant(t).name;
		String base = "https://login.microsoftonline.com/" + t;
		ObjectNode n = IdentityStandIn.obj();
		n.put("token_endpoint", base + (v2 ? "/oauth2/v2.0/token" : "/oauth2/token"));
		n.putArray("token_endpoint_auth_methods_supported").add("client_secret_post").add("private_key_jwt").add("client_secret_basic");
		n.put("jwks_uri", base + (v2 ? "/discovery/v2.0/keys" : "/discovery/keys"));
		n.putArray("response_modes_supported").add("query").add("fragment").add("form_post");
		n.putArray("subject_types_supported").add("pairwise");
		n.putArray("id_token_signing_alg_values_supported").add("RS256");
		n.putArray("response_types_supported").add("code").add("id_token").add("code id_token").add("token id_token").add("token");
		n.putArray("scopes_supported").add("openid").add("profile").add("email").add("offline_access");
		n.put("issuer", v2 ? "https://login.microsoftonline.com/" + tid + "/v2.0" : "https://sts.windows.net/" + tid + "/");
		n.put("authorization_endpoint", base + (v2 ? "/oauth2/v2.0/authorize" : "/oauth2/authorize"));
		n.put("userinfo_endpoint", "https://graph.microsoft.com/oidc/userinfo");
		n.put("tenant_region_scope", "NA");
		n.put("cloud_instance_name", "microsoftonline.com");
		n.put("cloud_graph_host_name", "graph.windows.net");
		n.put("msgraph_host", "graph.microsoft.com");
		return IdentityStandIn.json(200, n);
	}

	private Res token(Req r, String t, boolean v2) {
		if (!r.method.equals("POST")) {
			throw new Fail(aadError(405, "invalid_request", 900561, "The endpoint only accepts POST, OPTIONS requests. Received a " + r.method + " request."));
		}
		Map<String, String> p = r.params();
		String[] cred = r.clientCredentials(p);
		String clientId = cred[0];
		String secret = cred[1];
		Realm fixed = tenantless(t) ? null : tenant(t);
		String grantType = p.get("grant_type");
		if (grantType == null) {
			throw new Fail(aadError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'grant_type'."));
		}
		if (clientId == null) {
			throw new Fail(aadError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'client_id'."));
		}
		Grant g = new Grant();
		g.clientId = clientId;
		Realm x;
		switch (grantType) {
		case "client_credentials": {
			if (fixed == null) {
				throw new Fail(aadError(400, "invalid_request", 90133, "Tenant-independent endpoints ('" + t
						+ "') cannot be used with the client credentials flow. Use a tenant-specific endpoint."));
			}
			x = fixed;
			client(x, clientId, secret, true);
			g.audience = v2 ? scopeAudience(p.get("scope"), true) : resource(p.get("resource"), null);
			break;
		}
		case "password": {
			String username = p.get("username");
			String password = p.get("password");
			if (username == null || password == null) {
				throw new Fail(aadError(400, "invalid_request", 900144, "The request body must contain the following parameter: '"
						+ (username == null ? "username" : "password") + "'."));
			}
			x = fixed;
			ObjectNode u = null;
			if (x != null) {
				u = x.user(username, false);
			} else {
				for (Realm each : d.realms(Kind.MICROSOFT)) {
					u = each.user(username, false);
					if (u != null) {
						x = each;
						break;
					}
				}
			}
			if (u == null) {
				throw new Fail(aadError(400, "invalid_grant", 50034, "The user account {EUII Hidden} does not exist in the " + t
						+ " directory. To sign into this application, the account must be added to the directory."));
			}
			String uid = Directory.text(u, "id");
			if (!password.equals(x.passwords.get(uid))) {
				throw new Fail(aadError(400, "invalid_grant", 50126, "Error validating credentials due to invalid username or password."));
			}
			if (!u.path("accountEnabled").asBoolean(true)) {
				throw new Fail(aadError(400, "invalid_grant", 50057, "The user account is disabled."));
			}
			client(x, clientId, secret, false);
			g.userId = uid;
			g.audience = v2 ? scopeAudience(p.get("scope"), false) : resource(p.get("resource"), null);
			g.scope = v2 ? p.get("scope") : null;
			break;
		}
		case "authorization_code": {
			Grant code = d.takeCode(p.get("code"));
			if (code == null || code.kind != Kind.MICROSOFT || (fixed != null && !fixed.name.equalsIgnoreCase(code.realm))) {
				throw new Fail(aadError(400, "invalid_grant", 70008,
						"The provided authorization code or refresh token has expired due to inactivity. Send a new interactive authorization request for this user and resource."));
			}
			x = d.realm(Kind.MICROSOFT, code.realm, false);
			Client c = client(x, clientId, secret, false);
			if (!code.clientId.equals(clientId)) {
				throw new Fail(aadError(400, "invalid_grant", 70000, "Provided grant is invalid or malformed. The code was issued to a different client."));
			}
			checkRedirect(c, code.redirectUri, p.get("redirect_uri"));
			g = code.copy();
			g.audience = v2 ? (p.get("scope") != null ? scopeAudience(p.get("scope"), false) : code.audience) : resource(p.get("resource"), code.audience);
			g.scope = v2 ? p.get("scope") : null;
			break;
		}
		case "refresh_token": {
			Grant old = d.refreshTokens.get(p.get("refresh_token"));
			if (old == null || old.expiresAt <= Directory.now() || old.kind != Kind.MICROSOFT
					|| (fixed != null && !fixed.name.equalsIgnoreCase(old.realm))) {
				throw new Fail(aadError(400, "invalid_grant", 9002313, "Invalid request. Request is malformed or invalid."));
			}
			x = d.realm(Kind.MICROSOFT, old.realm, false);
			client(x, clientId, secret, false);
			if (!old.clientId.equals(clientId)) {
				throw new Fail(aadError(400, "invalid_grant", 70000, "Provided grant is invalid or malformed."));
			}
			g = old.copy();
			g.audience = v2 ? (p.get("scope") != null ? scopeAudience(p.get("scope"), false) : old.audience) : resource(p.get("resource"), old.audience);
			break;
		}
		default:
			throw new Fail(aadError(400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + grantType + "'."));
		}
		if (x == null) {
			throw new Fail(aadError(400, "invalid_request", 90002, "Tenant '" + t + "' not found."));
		}
		if (g.userId != null && !x.users.containsKey(g.userId)) {
			throw new Fail(aadError(400, "invalid_grant", 50034, "The user account {EUII Hidden} does not exist in the " + x.name + " directory."));
		}
		return issue(x, g, v2, r.credential("basic") != null || secret != null);
	}

	private Client client(Realm x, String clientId, String secret, boolean confidentialOnly) {
		Client c = x.clients.get(clientId);
		if (c == null) {
			throw new Fail(aadError(400, "unauthorized_client", 700016, "Application with identifier '" + clientId
					+ "' was not found in the directory '" + x.name
					+ "'. This can happen if the application has not been installed by the administrator of the tenant or consented to by any user in the tenant."));
		}
		if (secret != null) {
			if (!secret.equals(c.secret)) {
				throw new Fail(aadError(401, "invalid_client", 7000215, "Invalid client secret provided. Ensure the secret being sent in the request is the client secret value, not the client secret ID, for a secret added to app '"
						+ clientId + "'."));
			}
		} else if (confidentialOnly || !c.publicClient) {
			throw new Fail(aadError(401, "invalid_client", 7000218, "The request body must contain the following parameter: 'client_assertion' or 'client_secret'."));
		}
		return c;
	}

	private void checkRedirect(Client c, String codeRedirect, String given) {
		if (codeRedirect != null && !codeRedirect.equals(given)) {
			throw new Fail(aadError(400, "invalid_grant", 70000, "The provided value for the input parameter 'redirect_uri' is not valid. The value must exactly match the redirect URI used to obtain the authorization code."));
		}
		if (!c.redirectUris.isEmpty() && (given == null || !c.redirectUris.contains(given))) {
			throw new Fail(aadError(400, "invalid_request", 50011, "The redirect URI '" + given
					+ "' specified in the request does not match the redirect URIs configured for the application '" + c.id + "'."));
		}
	}

	/** v1 resource: trailing slash dropped, Graph's app id means Graph. */
	private static String resource(String resource, String fallback) {
		if (resource == null || resource.isEmpty()) {
			if (fallback != null) {
				return fallback;
			}
			throw new Fail(aadError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'resource'."));
		}
		String r = resource.endsWith("/") ? resource.substring(0, resource.length() - 1) : resource;
		return r.equalsIgnoreCase(GRAPH_APP_ID) ? GRAPH : r;
	}

	/** v2 scope to audience: "X/.default" or "X/Perm" gives X, bare permissions mean Graph. */
	private static String scopeAudience(String scope, boolean defaultOnly) {
		if (scope == null || scope.isBlank()) {
			throw new Fail(aadError(400, "invalid_request", 900144, "The request body must contain the following parameter: 'scope'."));
		}
		for (String s : scope.trim().split("\\s+")) {
			if (s.endsWith("/.default")) {
				return resource(s.substring(0, s.length() - "/.default".length()), null);
			}
		}
		if (defaultOnly) {
			throw new Fail(aadError(400, "invalid_scope", 1002012, "The provided value for scope " + scope
					+ " is not valid. Client credential flows must have a scope value with /.default suffixed to the resource identifier (application ID URI)."));
		}
		for (String s : scope.trim().split("\\s+")) {
			int slash = s.lastIndexOf('/');
			if (s.contains("://") && slash > 8) {
				return resource(s.substring(0, slash), null);
			}
		}
		return GRAPH;
	}

	private Res issue(Realm x, Grant base, boolean v2, boolean confidential) {
		long now = Directory.now();
		Grant g = base.copy();
		g.kind = Kind.MICROSOFT;
		g.realm = x.name;
		g.expiresAt = now + x.tokenLifetimeSeconds;
		ObjectNode u = g.userId == null ? null : x.users.get(g.userId);
		// When the grant carries no scope, as in the v1 password and code flows, every user token
		// gets the same fixed list of three permissions. The real platform instead puts in the
		// permissions consented for that app and resource.
		String scp = g.scope == null ? "User.Read Directory.Read.All GroupMember.Read.All" : stripResource(g.scope);

		ObjectNode at = IdentityStandIn.obj();
		at.put("aud", g.audience);
		at.put("iss", "https://sts.windows.net/" + x.name + "/");
		at.put("iat", now);
		at.put("nbf", now);
		at.put("exp", g.expiresAt);
		at.put("appid", g.clientId);
		at.put("appidacr", confidential ? "1" : "0");
		at.put("idp", "https://sts.windows.net/" + x.name + "/");
		at.put("tid", x.name);
		at.put("uti", Directory.randomToken(16));
		at.put("ver", "1.0");
		if (u != null) {
			at.putArray("amr").add("pwd");
			at.put("name", Directory.text(u, "displayName"));
			at.put("oid", g.userId);
			at.put("sub", Directory.b64(g.userId.getBytes(StandardCharsets.UTF_8)));
			at.put("scp", scp);
			at.put("unique_name", Directory.text(u, "userPrincipalName"));
			at.put("upn", Directory.text(u, "userPrincipalName"));
		} else {
			String spId = UUID.nameUUIDFromBytes((x.name + "/" + g.clientId).getBytes(StandardCharsets.UTF_8)).toString();
			at.put("idtyp", "app");
			at.put("oid", spId);
			at.put("sub", spId);
			// App-only tokens carry an empty roles claim in this stub, where Microsoft Entra ID
			// lists the application permissions granted to the app.
			at.putArray("roles");
		}
		g.scope = u != null ? scp : null;
		String access = d.sign(at);
		d.accessTokens.put(access, g);

		ObjectNode out = IdentityStandIn.obj();
		out.put("token_type", "Bearer");
		if (u != null) {
			out.put("scope", v2 ? g.audience + "/" + scp.replace(" ", " " + g.audience + "/") : scp);
		}
		if (v2) {
			out.put("expires_in", x.tokenLifetimeSeconds);
			out.put("ext_expires_in", x.tokenLifetimeSeconds);
		} else {
			out.put("expires_in", String.valueOf(x.tokenLifetimeSeconds));
			out.put("ext_expires_in", String.valueOf(x.tokenLifetimeSeconds));
			out.put("expires_on", String.valueOf(g.expiresAt));
			out.put("not_before", String.valueOf(now));
			out.put("resource", g.audience);
		}
		out.put("access_token", access);
		if (u != null) {
			String refresh = "0.A" + Directory.randomToken(48);
			Grant rg = g.copy();
			rg.expiresAt = now + 90L * 24 * 3600;
			d.refreshTokens.put(refresh, rg);
			out.put("refresh_token", refresh);

			ObjectNode id = IdentityStandIn.obj();
			id.put("aud", g.clientId);
			id.put("iss", v2 ? "https://login.microsoftonline.com/" + x.name + "/v2.0" : "https://sts.windows.net/" + x.name + "/");
			id.put("iat", now);
			id.put("nbf", now);
			id.put("exp", g.expiresAt);
			id.put("name", Directory.text(u, "displayName"));
			id.put("oid", g.userId);
			id.put("sub", Directory.b64((g.clientId + g.userId).getBytes(StandardCharsets.UTF_8)));
			id.put("tid", x.name);
			String upn = Directory.text(u, "userPrincipalName");
			if (v2) {
				id.put("preferred_username", upn);
				id.put("ver", "2.0");
			} else {
				id.put("upn", upn);
				id.put("unique_name", upn);
				id.put("given_name", Directory.text(u, "givenName"));
				id.put("family_name", Directory.text(u, "surname"));
				id.putArray("amr").add("pwd");
				id.put("ver", "1.0");
			}
			if (g.nonce != null) {
				id.put("nonce", g.nonce);
			}
			out.put("id_token", d.sign(id));
		}
		return IdentityStandIn.json(200, out);
	}

	private static String stripResource(String scope) {
		List<String> out = new ArrayList<>();
		for (String s : scope.trim().split("\\s+")) {
			int slash = s.lastIndexOf('/');
			String bare = s.contains("://") && slash > 8 ? s.substring(slash + 1) : s;
			if (!bare.equals(".default") && !bare.equals("openid") && !bare.equals("profile") && !bare.equals("offline_access") && !bare.equals("email")) {
				out.add(bare);
			}
		}
		return out.isEmpty() ? "User.Read" : String.join(" ", out);
	}

	/** An AAD error answer: {"error", "error_description": "AADSTSn: ...", "error_codes", ...}. */
	static Res aadError(int status, String error, int code, String message) {
		String trace = UUID.randomUUID().toString();
		String corr = UUID.randomUUID().toString();
		String ts = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
		ObjectNode n = IdentityStandIn.obj();
		n.put("error", error);
		n.put("error_description", "AADSTS" + code + ": " + message + "\r\nTrace ID: " + trace + "\r\nCorrelation ID: " + corr + "\r\nTimestamp: " + ts);
		n.putArray("error_codes").add(code);
		n.put("timestamp", ts);
		n.put("trace_id", trace);
		n.put("correlation_id", corr);
		n.put("error_uri", "https://login.microsoftonline.com/error?code=" + code);
		return IdentityStandIn.json(status, n);
	}

	// ------------------------------------------------------------------ Graph

	Res graph(Req r) {
		if (r.segs.isEmpty()) {
			throw new Fail(graphError(400, "BadRequest", "Invalid version."));
		}
		String ver = r.segs.get(0);
		if (!ver.equals("v1.0") && !ver.equals("beta")) {
			throw new Fail(graphError(400, "BadRequest", "Invalid version: " + ver));
		}
		Grant g = graphAuth(r);
		Realm x = d.realm(Kind.MICROSOFT, g.realm, false);
		if (x == null) {
			throw new Fail(graphError(401, "InvalidAuthenticationToken", "Access token validation failure. The tenant no longer exists."));
		}
		// Any method but GET gets 405 in this stub, unlike Microsoft Graph, which also takes
		// writes such as POST, PATCH and DELETE on users and groups.
		if (!r.method.equals("GET")) {
			throw new Fail(graphError(405, "Request_BadRequest", "Specified HTTP method is not allowed for the request target."));
		}
		List<String> p = new ArrayList<>();
		for (String seg : r.segs.subList(1, r.segs.size())) {
			Matcher m = KEY_SEGMENT.matcher(seg);
			if (m.matches()) {
				p.add(m.group(1));
				p.add(m.group(2).replace("''", "'"));
			} else {
				p.add(seg);
			}
		}
		if (p.isEmpty()) {
			throw new Fail(graphError(400, "BadRequest", "Invalid request."));
		}
		if (p.get(0).equals("me")) {
			if (g.userId == null) {
				throw new Fail(graphError(400, "BadRequest", "/me request is only valid with delegated authentication flow."));
			}
			p.set(0, g.userId);
			p.add(0, "users");
		}
		String root = p.get(0);
		String base = r.base() + "/" + ver + "/$metadata#";
		if (root.equals("users")) {
			if (p.size() == 1) {
				return collection(r, ver, new ArrayList<>(x.users.values()), "user", false, base + "users");
			}
			ObjectNode u = x.user(p.get(1), false);
			if (u == null) {
				throw new Fail(notFound(p.get(1)));
			}
			if (p.size() == 2) {
				ObjectNode out = render(u, "user", ver, select(r), false);
				out.put("@odata.context", base + "users/$entity");
				return IdentityStandIn.json(200, moveContextFirst(out));
			}
			String nav = p.get(2);
			if ((nav.equals("memberOf") || nav.equals("transitiveMemberOf")) && p.size() <= 4) {
				if (p.size() == 4 && !p.get(3).equals("microsoft.graph.group")) {
					throw new Fail(graphError(400, "BadRequest", "Resource not found for the segment '" + p.get(3) + "'."));
				}
				return collection(r, ver, x.groupsOf(Directory.text(u, "id")), "group", true,
						base + (p.size() == 4 ? "groups" : "directoryObjects"));
			}
			if (nav.equals("licenseDetails") && p.size() == 3) {
				return collection(r, ver, licenceDetails(x, u), "licenseDetails", false, base + "users('" + Directory.text(u, "id") + "')/licenseDetails");
			}
			throw new Fail(graphError(400, "BadRequest", "Resource not found for the segment '" + nav + "'."));
		}
		if (root.equals("groups")) {
			if (p.size() == 1) {
				return collection(r, ver, new ArrayList<>(x.groups.values()), "group", false, base + "groups");
			}
			if (p.get(1).equals("delta") || p.get(1).equals("microsoft.graph.delta()") || p.get(1).equals("delta()")) {
				return delta(r, x, ver);
			}
			ObjectNode grp = x.groups.get(p.get(1));
			if (grp == null) {
				throw new Fail(notFound(p.get(1)));
			}
			if (p.size() == 2) {
				ObjectNode out = render(grp, "group", ver, select(r), false);
				out.put("@odata.context", base + "groups/$entity");
				return IdentityStandIn.json(200, moveContextFirst(out));
			}
			String nav = p.get(2);
			if ((nav.equals("members") || nav.equals("transitiveMembers")) && p.size() <= 4) {
				if (p.size() == 4 && !p.get(3).equals("microsoft.graph.user")) {
					throw new Fail(graphError(400, "BadRequest", "Resource not found for the segment '" + p.get(3) + "'."));
				}
				return collection(r, ver, x.membersOf(p.get(1)), "user", true, base + (p.size() == 4 ? "users" : "directoryObjects"));
			}
			throw new Fail(graphError(400, "BadRequest", "Resource not found for the segment '" + nav + "'."));
		}
		if (root.equals("subscribedSkus") && p.size() == 1) {
			List<ObjectNode> skus = new ArrayList<>();
			for (JsonNode s : x.skus) {
				ObjectNode sku = ((ObjectNode) s).deepCopy();
				String skuId = s.path("skuId").asText();
				sku.put("id", x.name + "_" + skuId);
				sku.put("consumedUnits", x.users.values().stream()
						.filter(u -> u.path("assignedLicenses").findValuesAsText("skuId").contains(skuId)).count());
				if (!sku.has("capabilityStatus")) {
					sku.put("capabilityStatus", "Enabled");
				}
				if (!sku.has("appliesTo")) {
					sku.put("appliesTo", "User");
				}
				skus.add(sku);
			}
			return collection(r, ver, skus, "subscribedSku", false, base + "subscribedSkus");
		}
		throw new Fail(graphError(400, "BadRequest", "Resource not found for the segment '" + root + "'."));
	}

	private Grant graphAuth(Req r) {
		String token = r.bearer();
		if (token == null || token.isEmpty()) {
			throw new Fail(graphError(401, "InvalidAuthenticationToken", "Access token is empty."));
		}
		Grant g = d.accessTokens.get(token);
		if (g == null || g.kind != Kind.MICROSOFT) {
			throw new Fail(graphError(401, "InvalidAuthenticationToken", token.contains(".")
					? "Access token validation failure. Invalid audience." : "IDX14100: JWT is not well formed, there are no dots (.)."));
		}
		if (g.expiresAt <= Directory.now()) {
			throw new Fail(graphError(401, "InvalidAuthenticationToken", "Lifetime validation failed, the token is expired."));
		}
		// Only the token's presence, lifetime and audience are checked here. No scp or roles value
		// is compared with the route, so any Graph token can read every route. Microsoft Graph, by
		// contrast, answers 403 when the needed permission is missing.
		if (!GRAPH.equalsIgnoreCase(g.audience)) {
			throw new Fail(graphError(401, "InvalidAuthenticationToken", "Access token validation failure. Invalid audience."));
		}
		return g;
	}

	private static Set<String> select(Req r) {
		String s = r.query.get("$select");
		if (s == null || s.isBlank()) {
			return null;
		}
		Set<String> out = new LinkedHashSet<>();
		for (String f : s.split(",")) {
			if (!f.isBlank()) {
				out.add(f.trim());
			}
		}
		return out;
	}

	/** The entity as Graph shows it: $select'ed fields, else the default set (v1.0 users) or all stored fields. */
	private static ObjectNode render(ObjectNode entity, String type, String ver, Set<String> select, boolean typed) {
		ObjectNode full = full(entity, type);
		ObjectNode out = IdentityStandIn.obj();
		if (typed) {
			out.put("@odata.type", "#microsoft.graph." + type);
		}
		if (select != null) {
			for (String f : select) {
				JsonNode v = full.get(f);
				if (v == null) {
					out.putNull(f);
				} else {
					out.set(f, v);
				}
			}
		} else if (type.equals("user") && ver.equals("v1.0")) {
			for (String f : USER_DEFAULT) {
				out.set(f, full.get(f));
			}
		} else {
			out.setAll(full);
		}
		return out;
	}

	/** The stored entity with Graph's defaults for what was not given. */
	private static ObjectNode full(ObjectNode entity, String type) {
		ObjectNode f = entity.deepCopy();
		if (type.equals("user")) {
			for (String k : USER_DEFAULT) {
				if (!f.has(k)) {
					if (k.equals("businessPhones")) {
						f.putArray(k);
					} else {
						f.putNull(k);
					}
				}
			}
			if (!f.has("accountEnabled")) {
				f.put("accountEnabled", true);
			}
		}
		return f;
	}

	private static ObjectNode moveContextFirst(ObjectNode n) {
		ObjectNode out = IdentityStandIn.obj();
		out.set("@odata.context", n.get("@odata.context"));
		n.properties().forEach(e -> {
			if (!e.getKey().equals("@odata.context")) {
				out.set(e.getKey(), e.getValue());
			}
		});
		return out;
	}

	private Res collection(Req r, String ver, List<ObjectNode> items, String type, boolean typed, String context) {
		List<ObjectNode> list = new ArrayList<>(items);
		String filter = r.query.get("$filter");
		if (filter != null) {
			Predicate<com.fasterxml.jackson.databind.JsonNode> pred;
			try {
				pred = Directory.Filter.parse(filter);
			} catch (IllegalArgumentException e) {
				throw new Fail(graphError(400, "BadRequest", "Invalid filter clause: " + e.getMessage()));
			}
			list.removeIf(n -> !pred.test(full(n, type)));
		}
		String search = r.query.get("$search");
		if (search != null) {
			if (!"eventual".equalsIgnoreCase(r.header("ConsistencyLevel"))) {
				throw new Fail(graphError(400, "Request_BadRequest",
						"Request with $search query parameter only works through MSGraph with a special request header: 'ConsistencyLevel: eventual'"));
			}
			Predicate<ObjectNode> pred = search(search);
			list.removeIf(n -> !pred.test(full(n, type)));
		}
		String orderBy = r.query.get("$orderby");
		if (orderBy != null && !orderBy.isBlank()) {
			String[] parts = orderBy.trim().split("\\s+");
			Comparator<ObjectNode> cmp = Comparator.comparing(n -> String.valueOf(Directory.text(full(n, type), parts[0])).toLowerCase(Locale.ROOT));
			if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
				cmp = cmp.reversed();
			}
			list.sort(cmp);
		}
		int top = 100;
		if (r.query.get("$top") != null) {
			try {
				top = Integer.parseInt(r.query.get("$top").trim());
			} catch (NumberFormatException e) {
				top = -1;
			}
			if (top < 1 || top > 999) {
				throw new Fail(graphError(400, "Request_BadRequest", "Invalid page size specified: '" + r.query.get("$top") + "'. Must be between 1 and 999 inclusive."));
			}
		}
		int offset = 0;
		String skip = r.query.get("$skiptoken");
		if (skip != null) {
			offset = (int) decodeToken(skip, "o")[0];
		}
		ObjectNode out = IdentityStandIn.obj();
		out.put("@odata.context", context);
		if ("true".equalsIgnoreCase(r.query.get("$count"))) {
			out.put("@odata.count", list.size());
		}
		int end = Math.min(list.size(), offset + top);
		if (end < list.size()) {
			out.put("@odata.nextLink", link(r, "$skiptoken", encodeToken("o", end)));
		}
		ArrayNode value = out.putArray("value");
		Set<String> sel = select(r);
		for (int i = offset; i < end; i++) {
			value.add(type.equals("user") || type.equals("group") ? render(list.get(i), type, ver, sel, typed) : list.get(i));
		}
		return IdentityStandIn.json(200, out);
	}

	/** $search: "prop:words" clauses joined by OR / AND; a word matches the start of a word of the property. */
	private static Predicate<ObjectNode> search(String search) {
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\bOR\\b|\\bAND\\b)").matcher(search);
		List<List<String>> ors = new ArrayList<>();
		List<String> ands = new ArrayList<>();
		while (m.find()) {
			if (m.group(1) != null) {
				ands.add(m.group(1));
			} else if (m.group(2).equals("OR")) {
				ors.add(ands);
				ands = new ArrayList<>();
			}
		}
		ors.add(ands);
		if (ors.stream().allMatch(List::isEmpty)) {
			throw new Fail(graphError(400, "Request_UnsupportedQuery", "Syntax error: the $search value must be in double quotes: " + search));
		}
		return n -> ors.stream().filter(a -> !a.isEmpty()).anyMatch(a -> a.stream().allMatch(clause -> {
			int colon = clause.indexOf(':');
			List<String> props = colon > 0 ? List.of(clause.substring(0, colon))
					: List.of("displayName", "description", "mail", "userPrincipalName", "givenName", "surname");
			String terms = colon > 0 ? clause.substring(colon + 1) : clause;
			for (String prop : props) {
				String v = Directory.text(n, prop);
				if (v != null && wordsStartWith(v, terms)) {
					return true;
				}
			}
			return false;
		}));
	}

	private static boolean wordsStartWith(String value, String terms) {
		List<String> words = List.of(value.toLowerCase(Locale.ROOT).split("[\\s\\-_.@]+"));
		for (String t : terms.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
			if (!t.isEmpty() && words.stream().noneMatch(w -> w.startsWith(t)) && !value.toLowerCase(Locale.ROOT).startsWith(t)) {
				return false;
			}
		}
		return true;
	}

	private List<ObjectNode> licenceDetails(Realm x, ObjectNode u) {
		List<ObjectNode> out = new ArrayList<>();
		for (JsonNode a : u.path("assignedLicenses")) {
			String skuId = a.path("skuId").asText();
			ObjectNode l = IdentityStandIn.obj();
			l.put("id", Directory.b64((Directory.text(u, "id") + skuId).getBytes(StandardCharsets.UTF_8)));
			l.put("skuId", skuId);
			JsonNode sku = null;
			for (JsonNode s : x.skus) {
				if (s.path("skuId").asText().equals(skuId)) {
					sku = s;
				}
			}
			l.put("skuPartNumber", sku == null ? null : sku.path("skuPartNumber").asText(null));
			ArrayNode plans = l.putArray("servicePlans");
			if (sku != null) {
				for (JsonNode plan : sku.path("servicePlans")) {
					ObjectNode pl = ((ObjectNode) plan).deepCopy();
					boolean disabled = containsText(a.path("disabledPlans"), plan.path("servicePlanId").asText());
					pl.put("provisioningStatus", disabled ? "Disabled" : "Success");
					if (!pl.has("appliesTo")) {
						pl.put("appliesTo", "User");
					}
					plans.add(pl);
				}
			}
			out.add(l);
		}
		return out;
	}

	private static boolean containsText(JsonNode array, String v) {
		for (JsonNode n : array) {
			if (n.asText().equalsIgnoreCase(v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * groups/delta over the realm's change log: the first round lists every group with its members
	 * (members@delta); a $deltatoken round lists the groups changed since, with added members and removed ones
	 * marked "@removed". Page size from "Prefer: odata.maxpagesize=n" (default 100).
	 */
	private Res delta(Req r, Realm x, String ver) {
		long since;
		long upTo;
		int offset = 0;
		if (r.query.get("$skiptoken") != null) {
			long[] t = decodeToken(r.query.get("$skiptoken"), "s");
			since = t[0];
			upTo = t[1];
			offset = (int) t[2];
		} else if (r.query.get("$deltatoken") != null) {
			since = decodeToken(r.query.get("$deltatoken"), "d")[0];
			upTo = x.changeSeq;
		} else {
			since = 0;
			upTo = x.changeSeq;
		}
		Map<String, LinkedHashMap<String, Boolean>> memberChanges = new LinkedHashMap<>();
		for (Change c : x.changes) {
			if (c.seq() <= since || c.seq() > upTo) {
				continue;
			}
			LinkedHashMap<String, Boolean> m = memberChanges.computeIfAbsent(c.groupId(), k -> new LinkedHashMap<>());
			if (c.userId() != null) {
				m.remove(c.userId());
				m.put(c.userId(), !c.removed());
			}
		}
		Set<String> sel = select(r);
		List<ObjectNode> items = new ArrayList<>();
		for (Map.Entry<String, LinkedHashMap<String, Boolean>> e : memberChanges.entrySet()) {
			ObjectNode grp = x.groups.get(e.getKey());
			if (grp == null) {
				if (since > 0) {
					ObjectNode gone = IdentityStandIn.obj().put("id", e.getKey());
					gone.putObject("@removed").put("reason", "changed");
					items.add(gone);
				}
				continue;
			}
			Set<String> fields = sel == null ? null : new LinkedHashSet<>(sel);
			boolean withMembers = fields == null || fields.remove("members");
			if (fields != null) {
				fields.add("id");
			}
			ObjectNode item = render(grp, "group", ver, fields, false);
			if (withMembers) {
				ArrayNode ms = IdentityStandIn.obj().arrayNode();
				for (Map.Entry<String, Boolean> m : e.getValue().entrySet()) {
					if (since == 0 && !m.getValue()) {
						continue;
					}
					ObjectNode member = ms.addObject().put("@odata.type", "#microsoft.graph.user").put("id", m.getKey());
					if (!m.getValue()) {
						member.putObject("@removed").put("reason", "deleted");
					}
				}
				if (!ms.isEmpty()) {
					item.set("members@delta", ms);
				}
			}
			items.add(item);
		}
		int size = 100;
		String prefer = r.header("Prefer");
		if (prefer != null) {
			Matcher m = Pattern.compile("odata\\.maxpagesize=(\\d+)").matcher(prefer);
			if (m.find()) {
				size = Math.max(1, Math.min(999, Integer.parseInt(m.group(1))));
			}
		}
		int end = Math.min(items.size(), offset + size);
		ObjectNode out = IdentityStandIn.obj();
		out.put("@odata.context", r.base() + "/" + ver + "/$metadata#groups");
		String selectPart = r.query.get("$select") == null ? "" : "$select=" + java.net.URLEncoder.encode(r.query.get("$select"), StandardCharsets.UTF_8) + "&";
		String deltaBase = r.base() + "/" + ver + "/groups/delta?" + selectPart;
		if (end < items.size()) {
			out.put("@odata.nextLink", deltaBase + "$skiptoken=" + encodeToken("s", since, upTo, end));
		} else {
			out.put("@odata.deltaLink", deltaBase + "$deltatoken=" + encodeToken("d", upTo));
		}
		ArrayNode value = out.putArray("value");
		for (int i = offset; i < end; i++) {
			value.add(items.get(i));
		}
		if (prefer != null && prefer.contains("odata.maxpagesize")) {
			return IdentityStandIn.json(200, out).header("Preference-Applied", "odata.maxpagesize=" + size);
		}
		return IdentityStandIn.json(200, out);
	}

	/** The request's own URL with one query parameter replaced (how Graph builds @odata.nextLink). */
	private static String link(Req r, String param, String value) {
		StringBuilder q = new StringBuilder();
		if (r.rawQuery != null) {
			for (String pair : r.rawQuery.split("&")) {
				String name = IdentityStandIn.parseForm(pair).keySet().stream().findFirst().orElse("");
				if (!pair.isEmpty() && !name.equals(param)) {
					q.append(pair).append('&');
				}
			}
		}
		q.append(param).append('=').append(value);
		return r.base() + r.rawPath + "?" + q;
	}

	private static String encodeToken(String kind, long... values) {
		StringBuilder sb = new StringBuilder(kind);
		for (long v : values) {
			sb.append(':').append(v);
		}
		return Directory.b64(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static long[] decodeToken(String token, String kind) {
		try {
			String[] parts = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split(":");
			if (!parts[0].equals(kind)) {
				throw new IllegalArgumentException();
			}
			long[] out = new long[parts.length - 1];
			for (int i = 1; i < parts.length; i++) {
				out[i - 1] = Long.parseLong(parts[i]);
			}
			return out;
		} catch (RuntimeException e) {
			throw new Fail(graphError(400, "Request_BadRequest", "Invalid paging or delta token: '" + token + "'."));
		}
	}

	private static Res notFound(String key) {
		return graphError(404, "Request_ResourceNotFound", "Resource '" + key + "' does not exist or one of its queried reference-property objects are not present.");
	}

	static Res graphError(int status, String code, String message) {
		ObjectNode n = IdentityStandIn.obj();
		ObjectNode e = n.putObject("error");
		e.put("code", code);
		e.put("message", message);
		ObjectNode inner = e.putObject("innerError");
		inner.put("date", Instant.now().toString().replaceAll("\\.\\d+Z$", ""));
		inner.put("request-id", UUID.randomUUID().toString());
		inner.put("client-request-id", UUID.randomUUID().toString());
		Res res = IdentityStandIn.json(status, n);
		if (status == 401) {
			res.header("WWW-Authenticate", "Bearer realm=\"\", authorization_uri=\"https://login.microsoftonline.com/common/oauth2/authorize\", client_id=\"" + GRAPH_APP_ID + "\"");
		}
		return res;
	}
}
