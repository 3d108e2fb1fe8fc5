#!/usr/bin/env bash
# Certificates for the identity STAND-IN (stubs/src/stubs/IdentityStandIn.java), for the start script and tests only.
#
#   stubs/certs.sh <out-dir> [extra-host ...]
#
# Makes, under <out-dir>:
#   standin-keystore.p12    PKCS12 key store (alias "standin") with one self-signed certificate whose SAN lists every
#                           host the stand-in answers, for IdentityStandIn.start(...)
#   standin-truststore.p12  PKCS12 trust store holding that certificate: -Djavax.net.ssl.trustStore=... (type PKCS12)
#   standin.pem             the certificate in PEM, for curl --cacert
#   hosts                   "127.0.0.1 <host>" lines for -Djdk.net.hosts.file=... (that file then replaces DNS for
#                           the JVM entirely, so it also lists localhost)
#   classpath/com/google/api/client/googleapis/google.p12
#                           the same certificate in a PKCS12 store with password "notasecret": google-api-client
#                           1.35's GoogleNetHttpTransport.newTrustedTransport() trusts only its bundled
#                           com/google/api/client/googleapis/google.p12; <out-dir>/classpath ahead of the jar on the
#                           classpath (a test resource folder in pom.xml; first on start.sh's classpath) lets the
#                           Directory API client reach the stand-in.
# udc.vault.test is the host of the Key Vault stand-in (stubs/src/stubs/KeyVaultStandIn.java).
# Extra hosts (e.g. the Okta / OneLogin / CrashPlan tenant hosts a test stores in its settings) are added to the SAN
# and the hosts file. Password: $STANDIN_STOREPASS (default "changeit"). An existing key store is kept unless
# FORCE=1, so a running program keeps trusting a restarted stand-in.
set -euo pipefail

out="${1:?usage: certs.sh <out-dir> [extra-host ...]}"
shift
pass="${STANDIN_STOREPASS:-changeit}"
mkdir -p "$out"

hosts=(
	login.microsoftonline.com login.windows.net login.microsoft.com sts.windows.net graph.microsoft.com
	oauth2.googleapis.com accounts.google.com www.googleapis.com admin.googleapis.com
	okta.test onelogin.test crashplan.test localhost
	udc.vault.test
	"$@"
)

# a kept key store whose certificate lacks one of the hosts is remade
if [[ -f "$out/standin-keystore.p12" && "${FORCE:-0}" != 1 ]]; then
	names=$(keytool -list -v -alias standin -keystore "$out/standin-keystore.p12" -storepass "$pass" 2>/dev/null | sed 's/^ *//')
	for h in "${hosts[@]}"; do
		grep -qxF "DNSName: $h" <<<"$names" || { echo "certs.sh: $h is not in the key store's certificate, remaking it"; FORCE=1; break; }
	done
fi

if [[ -f "$out/standin-keystore.p12" && "${FORCE:-0}" != 1 ]]; then
	echo "certs.sh: keeping existing $out/standin-keystore.p12 (FORCE=1 to remake)"
else
	rm -rf "$out/standin-keystore.p12" "$out/standin-truststore.p12" "$out/classpath" "$out/standin.pem"
	mkdir -p "$out/classpath/com/google/api/client/googleapis"
	san="ip:127.0.0.1"
	for h in "${hosts[@]}"; do
		san="$san,dns:$h"
	done
	keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=identity-stand-in, O=stand-in for tests" -ext "SAN=$san" \
		-ext "EKU=serverAuth" -ext "BC=ca:false" \
		-storetype PKCS12 -keystore "$out/standin-keystore.p12" -storepass "$pass" -keypass "$pass" >/dev/null
	keytool -exportcert -rfc -alias standin -keystore "$out/standin-keystore.p12" -storepass "$pass" -file "$out/standin.pem" >/dev/null
	keytool -importcert -noprompt -alias standin -file "$out/standin.pem" \
		-storetype PKCS12 -keystore "$out/standin-truststore.p12" -storepass "$pass" >/dev/null
	keytool -importcert -noprompt -alias standin -file "$out/standin.pem" \
		-storetype PKCS12 -keystore "$out/classpath/com/google/api/client/googleapis/google.p12" -storepass notasecret >/dev/null
fi

{
	echo "127.0.0.1 localhost"
	for h in "${hosts[@]}"; do
		[[ "$h" == localhost ]] || echo "127.0.0.1 $h"
	done
} >"$out/hosts"
echo "certs.sh: key store, trust store, standin.pem, google.p12 and hosts are in $out"
