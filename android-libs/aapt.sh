#!/usr/bin/env bash
# Unpacks the AARs in target/aar, puts their classes into this module's output, and runs Debian's
# aapt over the app's res/ and theirs: R for the app and for every library package, resources.ap_
# for Robolectric, and the test_config.properties by which Robolectric finds both.
set -euo pipefail
target=$1 main=$2
framework=/usr/share/android-framework-res/framework-res.apk
# The older generations of the app import R under these names; they are the same resources.
pkgs=(com.cylenex.onesyncv2 com.cylenex.sync)
res=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  # Kotlin finds the top-level functions of -ktx libraries (e.g. SharedPreferences.edit) by these
  [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" || true; }
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    # aapt 1 reads no <id name="x"/> in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
    # nor API 31's android:lStar (core 1.7+): API 29's framework has no such attribute
    find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(printf '%s:' "${pkgs[@]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$framework" \
  -S "$main/res" "${res[@]}" --extra-packages "${extra%:}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cylenex.autosync
PROPS
