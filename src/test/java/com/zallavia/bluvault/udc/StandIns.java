package com.zallavia.bluvault.udc;

import java.io.IOException;
import java.io.UncheckedIOException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.GatewayStandIn;
import stubs.IdentityStandIn;
import stubs.KeyVaultStandIn;
import stubs.LdapStandIn;
import stubs.PaddleStandIn;
import stubs.SmtpStandIn;

/**
 * The stand-ins of stubs/src, started once per test JVM. The identity stand-in listens on 443, where
 * the tests' JVM (surefire's argLine) maps the hard-coded sign-in and directory hosts and trusts its
 * certificate; stubs/certs.sh made its key store under target/standin.
 */
public final class StandIns {

	private static IdentityStandIn identity;
	private static GatewayStandIn gateway;
	private static SmtpStandIn smtp;
	private static LdapStandIn ldap;
	private static PaddleStandIn paddle;
	private static KeyVaultStandIn keyVault;
	private static String blobEndpoint;

	/** Azurite's well-known development account, as every Azurite has it. */
	public static final String BLOB_ACCOUNT = "devstoreaccount1";
	public static final String BLOB_KEY =
			"Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	private static final int BLOB_PORT = 10000;

	private StandIns() {
	}

	public static synchronized IdentityStandIn identity() {
		if (identity == null) {
			try {
				identity = IdentityStandIn.start(443, "target/standin/standin-keystore.p12", "changeit".toCharArray());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return identity;
	}

	/**
	 * The API gateway stand-in on a free port of 127.0.0.1 (a cloud's stored ApiGateWayProperties.gateWayUrl
	 * points at its url()); it takes the tokens the identity stand-in, started with it, issues.
	 */
	public static synchronized GatewayStandIn gateway() {
		if (gateway == null) {
			identity();
			try {
				gateway = GatewayStandIn.start(0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return gateway;
	}

	/** The tenant of the Key Vault stand-in; its clients sign in at the identity stand-in's tenant of that name. */
	public static final String VAULT_TENANT = "udc-vault-tenant";

	/**
	 * The Key Vault stand-in on a free port of 127.0.0.1 (a stored VaultCredential names its vaultUrl()); it
	 * takes the tokens the identity stand-in, started with it, issues for VAULT_TENANT.
	 */
	public static synchronized KeyVaultStandIn keyVault() {
		if (keyVault == null) {
			identity();
			try {
				keyVault = KeyVaultStandIn.start(0, "target/standin/standin-keystore.p12", "changeit".toCharArray(),
						VAULT_TENANT);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return keyVault;
	}

	/** The Paddle API key the billing stand-in takes. */
	public static final String PADDLE_KEY = "pdl_test_key_standin";

	/** The billing stand-in (Paddle, always unpaid) on a free port of 127.0.0.1; stored PaddleDetails point at its url(). */
	public static synchronized PaddleStandIn paddle() {
		if (paddle == null) {
			try {
				paddle = PaddleStandIn.start("127.0.0.1", 0, PADDLE_KEY);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return paddle;
	}

	/** The SMTP stand-in (GreenMail) on a free port of 127.0.0.1. */
	public static synchronized SmtpStandIn smtp() {
		if (smtp == null) {
			smtp = SmtpStandIn.start("127.0.0.1", 0);
		}
		return smtp;
	}

	/**
	 * The LDAP stand-in on a free port of 127.0.0.1; the program's LdapService reaches it through the
	 * ldap.url and ldap.base-dn settings, set here as system properties (read at each call).
	 */
	public static synchronized LdapStandIn ldap() {
		if (ldap == null) {
			try {
				ldap = LdapStandIn.start("127.0.0.1", 0, "dc=udc,dc=test");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("ldap.url", ldap.url());
			System.setProperty("ldap.base-dn", ldap.baseDn());
		}
		return ldap;
	}

	/**
	 * The blob endpoint of Azurite (npm package azurite, installed by .ci/run) on 127.0.0.1:10000, started
	 * here, in memory, unless one already listens there; it stops with the test JVM.
	 */
	public static synchronized String blob() {
		if (blobEndpoint == null) {
			if (!listening(BLOB_PORT)) {
				try {
					Path log = Paths.get("target", "azurite.log");
					Files.createDirectories(log.getParent());
					Process azurite = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort",
							String.valueOf(BLOB_PORT), "--inMemoryPersistence", "--skipApiVersionCheck", "--loose",
							"--disableTelemetry").redirectErrorStream(true).redirectOutput(log.toFile()).start();
					Runtime.getRuntime().addShutdownHook(new Thread(azurite::destroy));
					for (int i = 0; i < 100 && !listening(BLOB_PORT); i++) {
						Thread.sleep(200);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException(e);
				}
			}
			blobEndpoint = "http://127.0.0.1:" + BLOB_PORT + "/" + BLOB_ACCOUNT;
		}
		return blobEndpoint;
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
