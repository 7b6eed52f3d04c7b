#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: their classes go into
# target/classes, their res/ folders to aapt. Debian's aapt links the app's resources with
# Capacitor's ($1) and the AARs' into target/resources.apk, writes an R class for Capacitor and for
# each library package, and test_config.properties tells Robolectric where the result lies.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=$1
out=$PWD/target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
overlays=() packages=()
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads <item type="id"> but not the <id> form that some AARs use.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    overlays+=(-S "$dir/res")
  fi
done
aapt package -f --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${overlays[@]}" \
  -A src/main/assets -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -m -J "$out/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.apk"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
PROPERTIES
