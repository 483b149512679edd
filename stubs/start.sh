#!/usr/bin/env bash
# Builds and starts every stand-in (see README) in the background, then waits until they answer.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
nohup java -cp "target/classes:$(cat target/cp.txt)" stubs.Stubs > target/stubs.log 2>&1 &
echo $! > target/stubs.pid
for port in 27017 $(seq 18090 18093) $(seq 18101 18108) 18110 18111; do
  for i in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
    sleep 1
  done
done
echo "stand-ins started (pid $(cat target/stubs.pid), log stubs/target/stubs.log)"
