#!/usr/bin/env bash
# Stand-in for a Gradle 7.6.4 distribution's lib/ folder, which Gradle looks for beside its runtime
# jar before ProjectInternal.evaluate() can run. Usage: gradle-dist.sh <lib folder holding gradle-api-7.6.4.jar>
# For each gradle-*-classpath.properties in the runtime jar it writes <module>-7.6.4.jar holding
# that file, and an empty jar for every jar its runtime= line names: all classes come from the
# runtime jar itself. lib/plugins/ is created empty.
set -euo pipefail
lib=$(cd "$1" && pwd)
jar="$lib/gradle-api-7.6.4.jar"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$lib/plugins" "$work/props"
printf 'PK\x05\x06%018d' 0 | tr 0 '\000' > "$work/empty.jar"   # a zip with no entries
cd "$work/props"
for props in $(unzip -Z1 "$jar" 'gradle-*-classpath.properties'); do
  unzip -oq "$jar" "$props"
  zip -qX "$lib/${props%-classpath.properties}-7.6.4.jar" "$props"
  for dep in $(sed -n 's/^runtime=//p' "$props" | tr ',' ' '); do
    [[ -e $lib/$dep ]] || cp "$work/empty.jar" "$lib/$dep"
  done
done
