#!/usr/bin/env bash
# Runs the PC stand-in (standin.PcStandIn) in a network namespace of its own, as root. The debug
# screen binds UDP 32512 without address reuse and broadcasts there, so the stand-in that answers
# needs its own network stack: this phone is 10.77.0.1/24 on this machine, the PC 10.77.0.2 in the
# namespace vridge-pc, joined by a veth pair. Usage: bash stubs/pc-netns.sh [PcStandIn options]
set -euo pipefail
cd "$(dirname "$0")/.."

if ! ip netns list | grep -q '^vridge-pc'; then
    ip netns add vridge-pc
    ip link add vridge-phone type veth peer name vridge-pc0
    ip link set vridge-pc0 netns vridge-pc
    ip addr add 10.77.0.1/24 brd + dev vridge-phone
    ip link set vridge-phone up
    ip netns exec vridge-pc ip addr add 10.77.0.2/24 brd + dev vridge-pc0
    ip netns exec vridge-pc ip link set vridge-pc0 up
    ip netns exec vridge-pc ip link set lo up
fi

exec ip netns exec vridge-pc java -cp target/classes standin.PcStandIn --address 10.77.0.2 --phone 10.77.0.1 "$@"
