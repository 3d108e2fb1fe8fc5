#!/bin/bash
# Starts Debian's redis-server (127.0.0.1:6379) and redis-sentinel (127.0.0.1:26379) watching it
# under the master name of rateLimit.properties; writes their pids to $1/redis.pids.
set -e
RUN=$1
mkdir -p "$RUN"
MASTER=$(sed -n 's/^ratelimit.masterName=//p' "$(dirname "$0")/../src/main/resources/rateLimit.properties")
redis-server --port 6379 --bind 127.0.0.1 --save '' --daemonize no > "$RUN/redis.log" 2>&1 &
echo $! > "$RUN/redis.pids"
printf 'port 26379\nbind 127.0.0.1\nsentinel monitor %s 127.0.0.1 6379 1\n' "$MASTER" > "$RUN/sentinel.conf"
redis-sentinel "$RUN/sentinel.conf" > "$RUN/sentinel.log" 2>&1 &
echo $! >> "$RUN/redis.pids"
for i in $(seq 1 30); do
	redis-cli -p 26379 sentinel get-master-addr-by-name "$MASTER" 2>/dev/null | grep -q 6379 && exit 0
	sleep 1
done
echo "redis sentinel did not come up" >&2; exit 1
