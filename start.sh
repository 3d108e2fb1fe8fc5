#!/bin/bash
# Starts the UDC web service on port 8080 with what it needs on this machine:
#   MongoDB  - stubs/MongoServerLauncher.java (mongo-java-server) on 127.0.0.1:27017
#   Redis    - Debian's redis-server on 127.0.0.1:6379 and redis-sentinel on 127.0.0.1:26379
#              watching it under the master name of src/main/resources/rateLimit.properties
# Stop with Ctrl-C; the services it started stop with it.
set -e
cd "$(dirname "$0")"
RUN=${RUN_DIR:-/tmp/udc-run}
mkdir -p "$RUN"
command -v redis-sentinel >/dev/null || { apt-get update -qq && apt-get install -y -qq redis-server redis-sentinel; }

mvn -q -B -DskipTests package
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$RUN/test.cp"

pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
java -cp "$(cat "$RUN/test.cp")" stubs/MongoServerLauncher.java 127.0.0.1 27017 > "$RUN/mongo.log" 2>&1 &
pids+=($!)
bash .ci/redis.sh "$RUN"
pids+=($(cat "$RUN/redis.pids"))
for i in $(seq 1 60); do grep -q listening "$RUN/mongo.log" && break; sleep 1; done

java -jar target/udc-1.0.0.jar "$@"
