#!/bin/bash
# Stand-in for the network devices the app discovers (they are outside this program): three test hosts on
# this machine, each a network namespace joined to the host by a veth pair, so that ping answers and the
# kernel's ARP table holds a real MAC for each:
#   10.200.0.2  dev1  Debian snmpd (snmpd-dev1.conf, sysDescr of the maker's networking line)
#   10.200.0.3  dev2  Debian snmpd (snmpd-dev2.conf, another maker)
#   10.200.0.4  dev3  answers ping, no SNMP agent
# Also links Debian's ping to /system/bin/ping, the Android binary pingAsyncTask runs.
# Needs root and Debian's iproute2, iputils-ping, snmpd. Usage: testhosts.sh up|down
set -u
here=$(cd "$(dirname "$0")" && pwd)
run=/tmp/testhosts
hosts="1 2 3"

down() {
	for i in $hosts; do
		[ -f "$run/snmpd-dev$i.pid" ] && kill "$(cat "$run/snmpd-dev$i.pid")" 2>/dev/null
		ip netns del "dev$i" 2>/dev/null
		ip link del "veth-h$i" 2>/dev/null
	done
	ip link del br-test 2>/dev/null
	rm -rf "$run"
}

up() {
	down
	set -e
	mkdir -p "$run" /system/bin
	ln -sf "$(command -v ping)" /system/bin/ping
	ip link add br-test type bridge
	ip addr add 10.200.0.1/24 dev br-test
	ip link set br-test up
	for i in $hosts; do
		ip netns add "dev$i"
		ip link add "veth-h$i" type veth peer name "veth-d$i"
		ip link set "veth-d$i" netns "dev$i"
		ip link set "veth-h$i" master br-test
		ip link set "veth-h$i" up
		ip netns exec "dev$i" ip addr add "10.200.0.$((i + 1))/24" dev "veth-d$i"
		ip netns exec "dev$i" ip link set "veth-d$i" up
		ip netns exec "dev$i" ip link set lo up
		if [ -f "$here/snmpd-dev$i.conf" ]; then
			ip netns exec "dev$i" snmpd -Lf "$run/snmpd-dev$i.log" -C -c "$here/snmpd-dev$i.conf" -p "$run/snmpd-dev$i.pid" \
				"udp:10.200.0.$((i + 1)):161"
		fi
	done
	for i in $hosts; do
		ping -c 1 -W 2 "10.200.0.$((i + 1))" >/dev/null
	done
}

case "${1:-}" in
	up) up ;;
	down) down ;;
	*) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
