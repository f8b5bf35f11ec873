#!/usr/bin/env bash
# Starts the app under Robolectric (the Android host) with the local backend, as Android opens
# it from the launcher, and writes a picture of its window to target/screens/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
trap 'bash stubs/parse-server/stop.sh' EXIT
bash stubs/parse-server/start.sh
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
