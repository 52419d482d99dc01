#!/bin/bash
# The app's start: builds it, then runs it under Robolectric (its host here) from its launcher
# intent against the backend stand-in (stubs/server, started inside the run), prints the texts on
# the screen and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
