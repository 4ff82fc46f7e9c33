#!/bin/bash
# Starts the program as its host does: the stand-in servers of stubs/, then SplashActivity in Robolectric
# (see src/test/java/com/velrizo/epubreader/Launcher.java). Usage: ./start.sh [book file]
cd "$(dirname "$0")"
# stand-ins on the ports the app's settings name by default: the update check offers version 1.1 with the
# aapt-built package as its file; the catalog serves the sample books
java src/test/java/com/velrizo/epubreader/SampleBooks.java target/samples || exit 1
java stubs/UpdateServer.java 8321 1.1 target/resources.ap_ & pids="$!"
java stubs/CatalogServer.java 8322 target/samples & pids="$pids $!"
book=""
[ -n "$1" ] && book="$(realpath "$1")"
mvn -B -q --no-transfer-progress test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dbook="$book"
rc=$?
[ -n "$pids" ] && kill $pids
ls target/screens
exit $rc
