#!/bin/bash
# Starts the program as its host does: the stand-in servers of stubs/, then SplashActivity in Robolectric
# (see src/test/java/com/velrizo/epubreader/Launcher.java). Usage: ./start.sh [book file]
cd "$(dirname "$0")"
pids=""
for stub in stubs/*.java; do
	[ -f "$stub" ] || continue
	java "$stub" & pids="$pids $!"
done
book=""
[ -n "$1" ] && book="$(realpath "$1")"
mvn -B -q --no-transfer-progress test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dbook="$book"
rc=$?
[ -n "$pids" ] && kill $pids
ls target/screens
exit $rc
