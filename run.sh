#!/bin/bash
# Builds KQQ and starts it in MicroEmulator's window (under xvfb-run when there is no display).
# The stand-ins for QQ's servers (stubs.ImServer, stubs.HttpServer) run in the background at the host and ports
# of kqq.jad's KQQ-Servers property (HOST:IMPORT:HTTPPORT) and are stopped when the emulator exits.
set -e
cd "$(dirname "$0")"
mvn -B -q package -Dmaven.test.skip=true
mvn -B -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/emu.cp
IFS=: read -r HOST IMPORT HTTPPORT < <(sed -n 's/^KQQ-Servers: *//p' kqq.jad | tr -d '\r') || true
java -cp target/classes stubs.ImServer "${IMPORT:-14000}" stubs/imserver-data.txt &
IM_PID=$!
java -cp target/classes stubs.HttpServer "${HTTPPORT:-8080}" stubs/httpserver-data "${HOST:-127.0.0.1}:${IMPORT:-14000}" stubs/imserver-data.txt &
HTTP_PID=$!
trap 'kill $IM_PID $HTTP_PID 2>/dev/null' EXIT
trap 'exit 1' INT TERM
export JAVA_TOOL_OPTIONS="-Dsupports.video.capture=true -Dvideo.snapshot.encodings=encoding=jpeg -Dsupports.audio.capture=true -Daudio.encodings=encoding=amr -Dkqq.sms.log=target/sms-sent.txt"
CP="target/kqq-stubs.jar:target/kqq.jar:$(cat target/emu.cp)"
RUN="java -cp $CP org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --device org/microemu/device/resizable/kqq.xml --propertiesjad kqq.jad com.tencent.kqq2006.MainMIDlet"
if [ -z "$DISPLAY" ]; then RUN="xvfb-run -a -s '-screen 0 800x600x24' $RUN"; fi
eval $RUN
