#!/usr/bin/env bash
# Starts the app as it runs here: MainActivity under Robolectric, fed the web page's calls as JSON
# lines on standard input, printing the bridge's replies as JSON lines (see stubs/host/host/Start.java).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.excludeTypes=aar \
  -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.Start
