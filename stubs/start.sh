#!/usr/bin/env bash
# The start: builds, starts the stand-in servers when they are not running, then runs the app under
# Robolectric with standard input as the page and the phone's user (stubs/host/AppStart.kt). An
# argument is a deep link to open with.
set -e
cd "$(dirname "$0")/.."
mkdir -p target media
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.cp -Dmdep.includeScope=test > target/start-build.log 2>&1 \
  || { cat target/start-build.log; exit 1; }
CP="target/test-classes:target/classes:$(cat target/start.cp)"
if ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
  java -cp "$CP" com.brabera.stubs.SiteServer --version "${VERSION:-1.0}" --media media --store target/stub-site.p12 > target/server.log 2>&1 &
  trap 'kill $! 2>/dev/null' EXIT
  until grep -q "stand-in servers" target/server.log; do sleep 0.2; done
fi
java -cp "$CP" -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native com.brabera.stubs.AppStart "$@"
