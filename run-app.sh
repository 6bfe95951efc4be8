#!/bin/bash
set -e
cd "$(dirname "$0")"
[ -f target/test-classes/telnobex/jtsotsampleapp/MainActivityHost.class ] || mvn -q -B test-compile </dev/null
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.junit.runner.JUnitCore telnobex.jtsotsampleapp.MainActivityHost
