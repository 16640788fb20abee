#!/usr/bin/env bash
# Start: builds the plugin jar, then runs it in its host (Gradle's ProjectBuilder with the Android
# Gradle Plugin) on a copy of example/ under target/runs/example, and prints a report.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.includeScope=test -DexcludeGroupIds=dev.gradleplugins \
  -Dmdep.outputFile=target/classpath.txt
# Gradle finds its (stand-in) distribution from the lib/ folder its runtime jar is loaded from.
java --add-opens java.base/java.lang=ALL-UNNAMED \
  -cp "target/gradle/lib/gradle-api-7.6.4.jar:target/cadxapmsdk-gradle-plugin-1.0.0.jar:target/test-classes:$(cat target/classpath.txt)" \
  com.ca.dxapm.sdk.gradle.host.ExampleHost
