package com.zallavia.bluvault.udc;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.IdentityStandIn;

/**
 * The stand-ins of stubs/src, started once per test JVM. The identity stand-in listens on 443, where
 * the tests' JVM (surefire's argLine) maps the hard-coded sign-in and directory hosts and trusts its
 * certificate; stubs/certs.sh made its key store under target/standin.
 */
public final class StandIns {

	private static IdentityStandIn identity;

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
}
