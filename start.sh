#!/usr/bin/env bash
# Starts the Crashweb stand-in (stubs/) on 127.0.0.1 and an Eclipse IDE workbench with the feedback
# plug-in and the example product installed, on a fresh workspace, with reports going to the
# stand-in. Under Xvfb when there is no display. Build first (README). Arguments go to the IDE's
# JVM, e.g. ./start.sh -Dcrashweb.reportSilently=true
set -eu
cd "$(dirname "$0")"
port=${CRASHWEB_PORT:-8089}
java stubs/CrashwebService.java "$port" &
trap 'kill $!' EXIT
ide=ide/target/products/feedback.ide/linux/gtk/$(uname -m)
run=(java "-Dcrashweb.wsdlUri=http://127.0.0.1:$port/crashweb" "$@"
     -jar "$(ls "$ide"/plugins/org.eclipse.equinox.launcher_*.jar)"
     -data "$(mktemp -d /tmp/feedback-workspace.XXXXXX)" -consoleLog)
if [ -n "${DISPLAY:-}" ]; then "${run[@]}"; else xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}"; fi
