#!/usr/bin/env bash
# Starts PostgreSQL, the monitoring stand-in (https://127.0.0.1:18443) and autoRca on config/.
# The program runs in the foreground; stopping it (Ctrl-C) stops the stand-in too.
set -euo pipefail
cd "$(dirname "$0")/.."
bash .ci/pg.sh start
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp=target/classes:$(cat target/cp.txt)
java -cp "$cp" standin.MonitoringServer 18443 &
trap "kill $!" EXIT
until (exec 3<>/dev/tcp/127.0.0.1/18443) 2>/dev/null; do sleep 1; done
java --add-opens java.base/java.io=ALL-UNNAMED -cp "$cp" com.dorrerio.autoRca.Main config/
