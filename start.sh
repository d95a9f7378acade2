#!/usr/bin/env bash
# Starts the program here: the stub server (stubs/server) on this machine, then MainActivity under
# Robolectric, the app's host, printing what its screens hold.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/server/dev/tucked/stub/TuckedServer.java --port 8787 --user demo@tucked.dev:tucked-demo &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/localhost/8787) 2>/dev/null && break; sleep 0.2; done
mvn -q -B -Pstart test
