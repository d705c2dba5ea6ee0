#!/usr/bin/env bash
# Starts the program (main in sovellus's Main.kt), optionally with a file to open:
#   ./run.sh [--stubs] [file]
# It builds the parts first when they are not built yet. --stubs starts the stand-ins of stubs/
# (licence server and OMR service on 127.0.0.1, pointed at through LISENSSI_PALVELIN, OMR_PALVELU
# and OMR_AVAIN) and puts the sound card and MIDI keyboard stand-ins on the class path.
# Without a display: xvfb-run -a ./run.sh [--stubs] [file]
set -euo pipefail
cd "$(dirname "$0")"
stubs=false
if [ "${1:-}" = "--stubs" ]; then stubs=true; shift; fi
tiedosto=()
if [ $# -gt 0 ]; then tiedosto=("$(realpath "$1")"); fi
[ -d sovellus/target/classes/com ] || mvn -q -B install -DskipTests
mvn -q -B -pl sovellus dependency:build-classpath -Dmdep.outputFile=target/luokkapolku.txt
luokkapolku=sovellus/target/classes:$(cat sovellus/target/luokkapolku.txt)
if $stubs; then
  luokkapolku=$luokkapolku:stubs/target/classes
  for palvelu in LisenssipalvelinStub OmrPalveluStub; do
    osoite=$(mktemp)
    java -cp "$luokkapolku" com.jalvatro.figurenoter.stubs.$palvelu > "$osoite" &
    trap 'kill $(jobs -p) 2>/dev/null' EXIT
    until [ -s "$osoite" ]; do sleep 0.2; done
    export $(cat "$osoite"); rm -f "$osoite"
  done
fi
java ${JAVA_OPTS:-} -cp "$luokkapolku" com.jalvatro.figurenoter.sovellus.MainKt "${tiedosto[@]}"
