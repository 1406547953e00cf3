#!/usr/bin/env bash
# Starts the backend stand-in, then the app in its host (Robolectric) through the start class
# AppStart. Usage: ./start.sh ["step; step; ..."] [picture file for the camera]
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
java stubs/backend/BackendStandIn.java > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null && break; sleep 0.2; done
picture=${2:+-Dfotoapparat.picture=$(realpath "$2")}
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dapp.steps="${1:-}" $picture
echo "== backend stand-in log"
cat target/backend.log
