#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes
# (target/test-classes for the tests' own), their res/ to aapt. aapt then writes R.java for the
# project's resource packages and for each AAR package whose classes read their own R, and the
# resource package and test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar" "$T/classes/com/android/tools" "$T/test-classes" "$T/generated-sources/r"

# androidx.lifecycle.runtime.R is in src/main/java, with its own number.
SKIP_R=" androidx.lifecycle.runtime "

RES=(-S src/main/res)
PKGS=(br.com.ralratro.mbleitornf tech.galvero.sdk.location)
for f in "$T"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  d="$T/aar/$name"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$f" classes.jar AndroidManifest.xml res 2>/dev/null || true)
    [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
    # aapt v1 reads no <id> tag: the same id as an <item>.
    [ -d "$d/res/values" ] && sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml
  fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [[ "$SKIP_R" != *" $pkg "* ]] && [ -f "$d/classes.jar" ] \
      && [ "$(unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
    PKGS+=("$pkg")
  fi
done
for f in "$T"/aar-test-files/*.aar; do
  d="$T/aar-test/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$f" classes.jar)
    (cd "$T/test-classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
  fi
done

IFS=: eval 'EXTRA="${PKGS[*]}"'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package br.com.ralratro.frameworknepos --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.ralratro.frameworknepos
PROPS
