#!/bin/bash
# Builds KQQ and starts it in MicroEmulator's window (under xvfb-run when there is no display).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/emu.cp
CP="$(cat target/emu.cp):target/kqq-stubs.jar:target/kqq.jar"
RUN="java -cp $CP org.microemu.app.Main --propertiesjad kqq.jad com.tencent.kqq2006.MainMIDlet"
if [ -z "$DISPLAY" ]; then RUN="xvfb-run -a -s '-screen 0 800x600x24' $RUN"; fi
eval exec $RUN
