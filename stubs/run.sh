#!/usr/bin/env bash
# Starts the IPTV and cloud stand-ins on loopback, then the program pointed at them, with its data in
# a folder of its own (default /tmp/syvoto-try). Stops the stand-ins when the program exits.
set -euo pipefail
cd "$(dirname "$0")/.."
data=${1:-/tmp/syvoto-try}
python3 stubs/iptv.py --port 8765 & iptv=$!
python3 stubs/cloud.py --port 8766 --iptv http://127.0.0.1:8765 --state "$data/cloud-state.json" & cloud=$!
trap 'kill $iptv $cloud 2>/dev/null' EXIT
mkdir -p "$data"
mvn -q compile exec:java -Dpok.data="$data" -Dpok.cloud=http://127.0.0.1:8766/api/v1/player/ -Dpok.vlc=--aout=adummy
