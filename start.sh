#!/usr/bin/env bash
# Starts the mod on the stand-in host (the launcher in stubs/):
#   ./start.sh --loader forge|fabric --world DIR [--op N] [--client]
# then type console lines (/command, tick N, use, useon X Y Z, screen, hud, stop, ...).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml install -DskipTests
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
exec java -cp "target/classes:$(cat target/classpath.txt)" net.minecraft.server.Main "$@"
