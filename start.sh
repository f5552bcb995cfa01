#!/usr/bin/env bash
# The app's start: builds it, then launches MainActivity in Robolectric with the driver reading
# commands from standard input, or from the file given as the first argument (README.md);
# RALLAVEL_DOCUMENTS names the folder that holds the device's storage, RALLAVEL_LANGUAGE (zh, fa)
# the device's language.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund >&2
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drallavel.documents="${RALLAVEL_DOCUMENTS:-target/documents}" -Drallavel.language="${RALLAVEL_LANGUAGE:-}" -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" app.rallavel.mobile.start.Start "$@"
