#!/usr/bin/env bash
# The start command: runs the stand-in server (stubs/server) on 127.0.0.1 and the app on Robolectric through
# src/test/java/com/sysatra/host/AppHost.kt, which launches MainActivity (optionally with INTENT: a URI such as
# sysatra://album/ID, or share:NAME[,NAME…] for images of PHOTOS) on a device with internet whose gallery holds
# the images of the folder PHOTOS (given third when there is no INTENT), and plays the steps of STEPS, writing a
# PNG and the texts on screen after each step, and the app's log, into OUT.
# Run `mvn -B install -DskipTests` once first.
# usage: build/start.sh [STEPS] [OUT] [INTENT] [PHOTOS]
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
steps=$(readlink -f "${1:-/dev/null}")
out=$(readlink -m "${2:-$root/build/app/target/host}")
port=${SYSATRA_STUB_PORT:-8787}
intent=${3:-} photos=${4:-}
if [ -d "$intent" ]; then photos=$intent intent=; fi
mkdir -p "$out"
java -jar "$root/stubs/server/target/stubs-server-1.0.jar" "$port" > "$out/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
base="http://127.0.0.1:$port/v1/"
cd "$root"
mvn -B -q -pl build/app surefire:test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.rerunFailingTestsCount=0 \
  -Dsysatra.api.baseUrl="$base" -Dsysatra.blob.baseUrl="$base" -Dsysatra.models.baseUrl="$base" \
  -Dsysatra.artifacts.baseUrl="$base" -Dsysatra.caption.baseUrl="$base" -Dsysatra.persona.baseUrl="$base" \
  -Dsysatra.article.baseUrl="$base" -Dsysatra.places.baseUrl="$base" -Dsysatra.weather.baseUrl="$base" \
  -Dsysatra.host.steps="$steps" -Dsysatra.host.out="$out" \
  ${intent:+-Dsysatra.host.intent="$intent"} ${photos:+-Dsysatra.host.photos="$(readlink -f "$photos")"} || status=$?
echo "screens, texts and logs: $out"
if grep -qs "FATAL EXCEPTION" "$out/app.log"; then echo "the app threw an exception it doesn't catch: see app.log"; fi
exit ${status:-0}
