#!/usr/bin/env bash
# The Android part of the Maven build (run by maven-antrun-plugin, phase generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (the app's in target/classes, the tests' in target/test-classes), and runs Debian's aapt over
# the app's res/ and theirs: each library's R class, resources.ap_ and Robolectric's test_config.
set -euo pipefail
base=$1; fw=$2
t=$base/target; ex=$t/aar/unpacked; gen=$t/generated-sources/r
rm -rf "$ex" "$gen"; mkdir -p "$ex" "$gen" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"
pkgs=(); res=()
for aar in "$t"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$ex/$n
  unzip -q -o "$aar" -d "$d"
  out=$t/test-classes; [ -f "$t/aar/main/$n.aar" ] && out=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt (Android 10) knows no android:lStar, nor the short form of an id.
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<attr name="android:lStar"/>||g' \
      -e 's| android:lStar="[^"]*"||g' -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^br\.com\.brinedor\.hackertube$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" -A "$t/assets" --extra-packages "$extra" -J "$gen" -F "$t/resources.ap_"
# The app keeps its own R.java (src/main/java); public.xml gives it these very ids.
rm -f "$gen/br/com/brinedor/hackertube/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=br.com.brinedor.hackertube
CFG
