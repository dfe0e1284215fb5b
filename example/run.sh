#!/usr/bin/env bash
# Starts the ad server stand-in on this machine and runs the example host app under Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8089}
python3 stubs/ad_server.py example/ads.json "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -ntp -q test -Pexample -Dnova.apiServer="http://127.0.0.1:$port/api"
