#!/bin/bash
# Starts the UDC web service on port 8080 with what it needs on this machine:
#   MongoDB    - stubs/src/stubs/MongoServerLauncher.java (mongo-java-server) on 127.0.0.1:27017
#   Redis      - Debian's redis-server on 127.0.0.1:6379 and redis-sentinel on 127.0.0.1:26379
#                watching it under the master name of src/main/resources/rateLimit.properties
#   identity   - stubs/src/stubs/IdentityStandIn.java on 127.0.0.1:443; the program's JVM reaches the
#                hard-coded sign-in and directory hosts there through target/standin/hosts and trusts
#                it through target/standin/standin-truststore.p12 (both made by stubs/certs.sh)
# Stop with Ctrl-C; the services it started stop with it.
set -e
cd "$(dirname "$0")"
RUN=${RUN_DIR:-/tmp/udc-run}
mkdir -p "$RUN"
command -v redis-sentinel >/dev/null || { apt-get update -qq && apt-get install -y -qq redis-server redis-sentinel; }

mvn -q -B -DskipTests package
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$RUN/test.cp"
mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$RUN/runtime.cp"
STANDIN=target/standin

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT INT TERM
java -cp "target/test-classes:$(cat "$RUN/test.cp")" stubs.MongoServerLauncher 127.0.0.1 27017 > "$RUN/mongo.log" 2>&1 &
pids+=($!)
java -cp "target/test-classes:$(cat "$RUN/test.cp")" stubs.IdentityStandIn 443 "$STANDIN/standin-keystore.p12" changeit 127.0.0.1 > "$RUN/identity.log" 2>&1 &
pids+=($!)
bash .ci/redis.sh "$RUN"
pids+=($(cat "$RUN/redis.pids"))
for i in $(seq 1 60); do grep -q listening "$RUN/mongo.log" && break; sleep 1; done

java -Djdk.net.hosts.file="$STANDIN/hosts" -Djavax.net.ssl.trustStore="$STANDIN/standin-truststore.p12" \
	-Djavax.net.ssl.trustStorePassword=changeit \
	-cp "$STANDIN/classpath:target/classes:$(cat "$RUN/runtime.cp")" com.zallavia.bluvault.udc.UdcApplication "$@"
