#!/bin/bash
# Starts the UDC web service on port 8080 with what it needs on this machine:
#   MongoDB    - stubs/src/stubs/MongoServerLauncher.java (mongo-java-server) on 127.0.0.1:27017
#   Redis      - Debian's redis-server on 127.0.0.1:6379 and redis-sentinel on 127.0.0.1:26379
#                watching it under the master name of src/main/resources/rateLimit.properties
#   identity   - stubs/src/stubs/IdentityStandIn.java on 127.0.0.1:443; the program's JVM reaches the
#                hard-coded sign-in and directory hosts there through target/standin/hosts and trusts
#                it through target/standin/standin-truststore.p12 (both made by stubs/certs.sh)
#   gateway    - stubs/src/stubs/GatewayStandIn.java, the API gateway, on http://127.0.0.1:8090 (a cloud's
#                stored ApiGateWayProperties.gateWayUrl points there); it checks tokens of the identity stand-in
#   billing    - stubs/src/stubs/PaddleStandIn.java, Paddle (always unpaid), on http://127.0.0.1:8091 with API key
#                $PADDLE_KEY (default pdl_standin_key): the stored PaddleDetails (paddleUrl, paddleApiKey) name it
#   DNS        - Debian's dnsmasq on 127.0.0.1:53 (.ci/dnsmasq.sh, records of .ci/dns.hosts, no upstream); a
#                cloud's stored DNSProxyServer.publicIp 127.0.0.1 points there
#   key vault  - stubs/src/stubs/KeyVaultStandIn.java, Key Vault secrets, on https://udc.vault.test:8443 for tenant
#                udc-vault-tenant; the stored VaultCredential names it (vaultUrl) and a client of that tenant
#                registered at the identity stand-in (clientId, clientSecret, tenantId)
#   SMTP       - stubs/src/stubs/SmtpStandIn.java (GreenMail) on 127.0.0.1:3025, keeping each mail it takes in
#                $RUN/mail/*.eml; a cloud's stored SMTP settings (save/smtp: host 127.0.0.1, port 3025) name it
#   LDAP       - stubs/src/stubs/LdapStandIn.java (UnboundID in-memory directory) on ldap://127.0.0.1:10389, base
#                dc=udc,dc=local (users uid=NAME,ou=people, groups cn=GROUP,ou=groups; add them with ldapadd or as
#                LDIF files in $LDAP_LDIF), given to the program as ldap.url / ldap.base-dn
#   blob       - Azurite (npm package azurite) on http://127.0.0.1:10000/devstoreaccount1, data in $RUN/azurite; a
#                cloud's stored CloudCredentials of provider azureblob (identity devstoreaccount1, Azurite's account
#                key, endPointUrl http://127.0.0.1:10000/devstoreaccount1) name it
# Stop with Ctrl-C; the services it started stop with it.
set -e
cd "$(dirname "$0")"
RUN=${RUN_DIR:-/tmp/udc-run}
mkdir -p "$RUN"
command -v redis-sentinel >/dev/null || { apt-get update -qq && apt-get install -y -qq redis-server redis-sentinel; }
command -v dnsmasq >/dev/null || { apt-get update -qq && apt-get install -y -qq dnsmasq-base; }
command -v azurite-blob >/dev/null || npm install -g -s azurite

mvn -q -B -DskipTests package
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$RUN/test.cp"
mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$RUN/runtime.cp"
STANDIN=target/standin

STUBS_CP="target/test-classes:$(cat "$RUN/test.cp")"
TRUST=(-Djdk.net.hosts.file="$STANDIN/hosts" -Djavax.net.ssl.trustStore="$STANDIN/standin-truststore.p12"
	-Djavax.net.ssl.trustStorePassword=changeit)

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT INT TERM
# standin LOG JAVA-ARGS...: one stand-in of stubs/src in the background, its output in $RUN/LOG.log
standin() {
	local log=$1
	shift
	java "$@" > "$RUN/$log.log" 2>&1 &
	pids+=($!)
}
standin mongo -cp "$STUBS_CP" stubs.MongoServerLauncher 127.0.0.1 27017
standin identity -cp "$STUBS_CP" stubs.IdentityStandIn 443 "$STANDIN/standin-keystore.p12" changeit 127.0.0.1
standin gateway "${TRUST[@]}" -cp "$STUBS_CP" stubs.GatewayStandIn 8090 127.0.0.1
standin paddle -cp "$STUBS_CP" stubs.PaddleStandIn 8091 "${PADDLE_KEY:-pdl_standin_key}" 127.0.0.1
standin keyvault "${TRUST[@]}" -cp "$STUBS_CP" \
	stubs.KeyVaultStandIn 8443 "$STANDIN/standin-keystore.p12" changeit udc-vault-tenant 127.0.0.1
standin smtp -cp "$STUBS_CP" stubs.SmtpStandIn 3025 127.0.0.1 "$RUN/mail"
standin ldap -cp "$STUBS_CP" stubs.LdapStandIn 10389 dc=udc,dc=local 127.0.0.1 ${LDAP_LDIF:-}
mkdir -p "$RUN/azurite"
azurite-blob --blobHost 127.0.0.1 --blobPort 10000 --location "$RUN/azurite" --skipApiVersionCheck --loose \
	--disableTelemetry > "$RUN/azurite.log" 2>&1 &
pids+=($!)
bash .ci/redis.sh "$RUN"
pids+=($(cat "$RUN/redis.pids"))
bash .ci/dnsmasq.sh "$RUN"
pids+=($(cat "$RUN/dnsmasq.pid"))
for i in $(seq 1 60); do grep -q listening "$RUN/mongo.log" && break; sleep 1; done

java "${TRUST[@]}" -cp "$STANDIN/classpath:target/classes:$(cat "$RUN/runtime.cp")" com.zallavia.bluvault.udc.UdcApplication \
	--ldap.url=ldap://127.0.0.1:10389 --ldap.base-dn=dc=udc,dc=local "$@"
