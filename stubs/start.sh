#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric with the stand-ins up (AppHost)
# and prints the text of one screen; the screen's picture goes to target/start/<Screen>.png.
#   bash stubs/start.sh [Accounts|Schedules|Scanners|Lists|Runs|Store|Settings|Metrics|Help] [--market-open]
set -euo pipefail
cd "$(dirname "$0")/.."
screen=${1:-Accounts}
clock=+0
if [ "${2:-}" = --market-open ]; then clock="@2026-12-14 15:00:00"; fi
mvn -B -q test-compile surefire:test@default-test -Dtest=AppHost -Dscreen="$screen" -Dclock.closed="$clock"
cat "target/start/$screen.txt"
echo "picture: target/start/$screen.png"
