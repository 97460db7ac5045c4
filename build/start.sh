#!/usr/bin/env bash
# Starts the app the way a user does: serves stubs/www on 127.0.0.1:8089 (the stand-in content server),
# launches the home screen under Robolectric and prints what it shows; a screenshot lands in target/.
# Usage: bash build/start.sh ["<home screen entry title>"]   e.g. bash build/start.sh News
set -euo pipefail
cd "$(dirname "$0")/.."
python3 -m http.server 8089 --bind 127.0.0.1 --directory stubs/www >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -q -B test -Dtest=AppStart -Dstart.tap="${1:-}" -Dsurefire.failIfNoSpecifiedTests=false \
  | grep -v '^\[Robolectric\] WARN' || true
