#!/bin/bash
# Makes the test host that the car stand-in listens on: network namespace "carnat" joined to this
# machine by a veth pair (carnat0 10.203.0.1/24 here, carnat1 10.203.0.2/24 in the namespace).
# The tests run inside the namespace, so no test traffic leaves it. Needs root and iproute2.
set -e
ip netns list | grep -qw carnat || ip netns add carnat
if ! ip link show carnat0 >/dev/null 2>&1; then
    ip link add carnat0 type veth peer name carnat1
    ip link set carnat1 netns carnat
    ip addr add 10.203.0.1/24 dev carnat0
    ip -n carnat addr add 10.203.0.2/24 dev carnat1
fi
ip link set carnat0 up
ip -n carnat link set carnat1 up
ip -n carnat link set lo up
