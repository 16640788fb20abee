#!/usr/bin/env bash
# Stand-in for an installed Android SDK folder (platform 33, build-tools 30.0.3, platform-tools),
# complete enough that the Android Gradle Plugin finds everything locally and never tries the
# network. Only android.jar is real (com.google.android:android:4.1.1.4); tools are empty files.
# Usage: android-sdk.sh <android.jar> <sdk folder>
set -euo pipefail
sdk=$2
mkdir -p "$sdk"
sdk=$(cd "$sdk" && pwd)

package_xml() { # <folder> <sdk path> <details type> <details> <revision> <display name>
  mkdir -p "$1"
  cat > "$1/package.xml" <<XML
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns3="http://schemas.android.com/repository/android/generic/01" xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
<license id="android-sdk-license" type="text">stand-in</license>
<localPackage path="$2" obsolete="false"><type-details xsi:type="$3">$4</type-details><revision>$5</revision><display-name>$6</display-name><uses-license ref="android-sdk-license"/></localPackage>
</ns2:repository>
XML
}

platform=$sdk/platforms/android-33
package_xml "$platform" "platforms;android-33" ns5:platformDetailsType \
  '<api-level>33</api-level><codename></codename><layoutlib api="15"/>' '<major>3</major>' 'Android SDK Platform 33'
cp "$1" "$platform/android.jar"
printf 'ro.build.version.sdk=33\nro.build.version.release=13\nro.build.version.codename=REL\n' > "$platform/build.prop"
touch "$platform/framework.aidl" "$platform/core-for-system-modules.jar"

tools=$sdk/build-tools/30.0.3
package_xml "$tools" "build-tools;30.0.3" ns3:genericDetailsType '' \
  '<major>30</major><minor>0</minor><micro>3</micro>' 'Android SDK Build-Tools 30.0.3'
mkdir -p "$tools/lib" "$tools/renderscript/include" "$tools/renderscript/clang-include"
(cd "$tools" && touch aapt aapt2 aidl llvm-rs-cc zipalign dexdump split-select bcc_compat ld.lld lld \
  core-lambda-stubs.jar lib/d8.jar lib/apksigner.jar)

package_xml "$sdk/platform-tools" platform-tools ns3:genericDetailsType '' \
  '<major>33</major><minor>0</minor><micro>3</micro>' 'Android SDK Platform-Tools'
touch "$sdk/platform-tools/adb"
