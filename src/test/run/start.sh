#!/usr/bin/env bash
# The start: builds, then runs the app under Robolectric and reads commands from standard input
# (cn.renridex.streamer.start.Start). Run from anywhere: bash src/test/run/start.sh [< commands.txt]
set -euo pipefail
cd "$(dirname "$0")/../../.."
# Maven must not read the commands from standard input.
mvn -B -q -o -DskipTests test-compile < /dev/null | sed 's/\x1b\[[0-9;]*m//g'
mvn -B -q -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt \
    < /dev/null | sed 's/\x1b\[[0-9;]*m//g'
# The JVM options surefire's argLine gives the tests (pom.xml), with Maven's directory properties.
argline=$(tr '\n' ' ' < pom.xml | sed -n 's:.*<argLine>\([^<]*\)</argLine>.*:\1:p' \
    | sed -e 's:\${project\.basedir}:.:g' -e 's:\${project\.build\.directory}:target:g' -e 's:@{[^}]*}::g')
# shellcheck disable=SC2086
exec ${JAVA:-java} $argline ${JAVA_OPTS:-} -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" \
    cn.renridex.streamer.start.Start
