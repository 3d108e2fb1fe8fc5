/*
 * STAND-IN, for starting the program and for its tests only: an LDAP directory (UnboundID's in-memory directory
 * server, standard schema) holding the users and groups put into it, for the program's LdapService (settings
 * ldap.url and ldap.base-dn). Users are inetOrgPerson entries uid=NAME,ou=people,BASE with a userPassword; groups
 * are groupOfNames entries cn=GROUP,ou=groups,BASE listing their members. Anonymous search and simple bind work
 * as on a real directory; entries can also be added over LDAP (e.g. ldapadd) or from LDIF files at the start.
 *
 * Start: java -cp <test classes + test classpath> stubs.LdapStandIn [port=10389] [base=dc=udc,dc=local]
 *        [bind=127.0.0.1] [ldif file ...]
 *        or LdapStandIn.start(bind, port, base) / addUser(...) / stop() in a test (port 0: a free port).
 */
package stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldif.LDIFException;

/** The in-memory directory with its base, people and groups entries, and the calls that fill it. */
public final class LdapStandIn {

	private final InMemoryDirectoryServer server;
	private final String baseDn;

	private LdapStandIn(InMemoryDirectoryServer server, String baseDn) {
		this.server = server;
		this.baseDn = baseDn;
	}

	/** Starts the directory on the address and port (0 for a free port) with its base entries. */
	public static LdapStandIn start(String bindAddress, int port, String baseDn) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(bindAddress), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		String top = baseDn.substring(baseDn.indexOf('=') + 1, baseDn.contains(",") ? baseDn.indexOf(',') : baseDn.length());
		server.add("dn: " + baseDn, "objectClass: top", "objectClass: domain", "dc: " + top);
		server.add("dn: ou=people," + baseDn, "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: ou=groups," + baseDn, "objectClass: top", "objectClass: organizationalUnit", "ou: groups");
		server.startListening();
		return new LdapStandIn(server, baseDn);
	}

	public int port() {
		return server.getListenPort();
	}

	public String baseDn() {
		return baseDn;
	}

	/** ldap://host:port of the listener. */
	public String url() {
		return "ldap://127.0.0.1:" + port();
	}

	/** The DN of the user entry with this uid. */
	public String userDn(String uid) {
		return "uid=" + uid + ",ou=people," + baseDn;
	}

	/**
	 * Adds (or replaces) the user entry with the password, mail and display name, and makes it a member of each
	 * group named, creating the group when it does not exist.
	 */
	public void addUser(String uid, String password, String mail, String displayName, String... groups)
			throws LDAPException, LDIFException {
		String dn = userDn(uid);
		if (server.getEntry(dn) != null) {
			server.delete(dn);
		}
		server.add("dn: " + dn, "objectClass: top", "objectClass: person", "objectClass: organizationalPerson",
				"objectClass: inetOrgPerson", "uid: " + uid, "cn: " + displayName, "sn: " + displayName,
				"displayName: " + displayName, "mail: " + mail, "userPassword: " + password);
		for (String group : groups) {
			String groupDn = "cn=" + group + ",ou=groups," + baseDn;
			if (server.getEntry(groupDn) == null) {
				server.add("dn: " + groupDn, "objectClass: top", "objectClass: groupOfNames", "cn: " + group,
						"member: " + dn);
			} else {
				server.modify(groupDn, new Modification(ModificationType.ADD, "member", dn));
			}
		}
	}

	public void stop() {
		server.shutDown(true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
		String base = args.length > 1 ? args[1] : "dc=udc,dc=local";
		String bind = args.length > 2 ? args[2] : "127.0.0.1";
		LdapStandIn ldap = start(bind, port, base);
		for (int i = 3; i < args.length; i++) {
			System.out.println("loaded " + ldap.server.importFromLDIF(false, args[i]) + " entries from " + args[i]);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(ldap::stop));
		System.out.println("LDAP stand-in listening on " + bind + ":" + ldap.port() + ", base " + base);
		Thread.currentThread().join();
	}
}
