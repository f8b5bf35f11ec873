#!/usr/bin/env bash
# Builds the app and runs all its tests under Robolectric, with the stand-in backend started for
# them and stopped after.
set -euo pipefail
cd "$(dirname "$0")/.."
trap 'bash stubs/parse-server/stop.sh' EXIT
bash stubs/parse-server/start.sh
mvn -B test "$@"
