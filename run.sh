#!/bin/bash
# Starts ShopNow: builds if needed, starts the stand-in server from stubs/ on this machine, and runs the
# MIDlet in MicroEmulator with the JAD (plus the stand-in's key) and the proxy settings pointing at it.
# Extra arguments go to MicroEmulator (e.g. --rms memory). LOCALE sets the phone's locale (default en-GB); the
# record store lives in $HOME/.microemulator.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8099}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
MICROEMU=$(tr : '\n' < target/cp.txt | grep microemulator)
BCPROV=$(tr : '\n' < target/cp.txt | grep bcprov)
java -cp target/test-classes stubs.StubServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
{ cat src/main/jad/ShopNow.jad; echo "stub-modulus: $(sed -n 's/^modulus=//p' stubs/data/key.txt)"; } > target/run.jad
java -Duser.home="$HOME" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dmicroedition.locale=${LOCALE:-en-GB} -cp "$MICROEMU:target/classes:$BCPROV" org.microemu.app.Main --usesystemclassloader \
	--propertiesjad target/run.jad "$@" de.ixmevo.EbayMain
