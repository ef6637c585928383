#!/usr/bin/env bash
# Runs the PC stand-in (standin.PcStandIn) in a network namespace of its own, as root. The debug
# screen binds UDP 32512 without address reuse and broadcasts there, so the stand-in that answers
# needs its own network stack: this phone is 10.77.0.1/24 on this machine, the PC 10.77.0.2 in the
# namespace pc-standin, joined by a veth pair. Usage: bash stubs/pc-netns.sh [PcStandIn options]
set -euo pipefail
cd "$(dirname "$0")/.."

if ! ip netns list | grep -q '^pc-standin'; then
    ip netns add pc-standin
    ip link add phone0 type veth peer name pc0
    ip link set pc0 netns pc-standin
    ip addr add 10.77.0.1/24 brd + dev phone0
    ip link set phone0 up
    ip netns exec pc-standin ip addr add 10.77.0.2/24 brd + dev pc0
    ip netns exec pc-standin ip link set pc0 up
    ip netns exec pc-standin ip link set lo up
fi

exec ip netns exec pc-standin java -cp target/classes standin.PcStandIn --address 10.77.0.2 --phone 10.77.0.1 "$@"
