#!/bin/bash
# Starts Debian's dnsmasq as the DNS server of DNSResolverServiceImpl on 127.0.0.1:53 (the port dnsjava's
# SimpleResolver asks): no upstream server, so it sends nothing out; it answers the zone udc.test from
# .ci/dns.hosts and NXDOMAIN for other names in it. Writes its pid to $1/dnsmasq.pid (empty when a DNS
# server already listens there and is used as it is).
set -e
RUN=$1
mkdir -p "$RUN"
: > "$RUN/dnsmasq.pid"
if ss -lun | grep -q '127.0.0.1:53 '; then
	echo "a DNS server already listens on 127.0.0.1:53; using it" >&2
	exit 0
fi
printf '%s\n' port=53 listen-address=127.0.0.1 bind-interfaces no-resolv no-hosts no-poll \
	local=/udc.test/ "addn-hosts=$(cd "$(dirname "$0")" && pwd)/dns.hosts" > "$RUN/dnsmasq.conf"
dnsmasq --conf-file="$RUN/dnsmasq.conf" --keep-in-foreground --log-facility=- > "$RUN/dnsmasq.log" 2>&1 &
echo $! > "$RUN/dnsmasq.pid"
for i in $(seq 1 30); do
	ss -lun | grep -q '127.0.0.1:53 ' && exit 0
	sleep 0.2
done
echo "dnsmasq did not come up" >&2; cat "$RUN/dnsmasq.log" >&2; exit 1
