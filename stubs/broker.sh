#!/usr/bin/env bash
# Stand-in for the push server: starts Debian's mosquitto with stubs/mosquitto.conf, runs the command it is
# given, then stops the broker by its pid.
here=$(cd "$(dirname "$0")" && pwd)
PATH="$PATH:/usr/sbin" mosquitto -c "$here/mosquitto.conf" &
pid=$!
for _ in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/1883) 2>/dev/null && break
    sleep 0.1
done
"$@"
status=$?
kill "$pid"
wait "$pid"
exit "$status"
