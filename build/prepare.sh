#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar-files, runs aapt to make R.java and resources.ap_, writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CFG=$T/generated-test-config/com/android/tools
rm -rf "$T/aar"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$CFG"
RES=()
if [ -d src/main/res ]; then RES=(-S src/main/res); fi
for kind in main test; do
  out=$T/classes
  if [ "$kind" = test ]; then out=$T/test-classes; fi
  for a in "$T/aar-files/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ "$kind" = main ] && [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat:com.google.android.gms.base:com.google.android.gms.common:com.kyleduo.switchbutton
cat > "$CFG/test_config.properties" <<CFGEOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=lt.zalvanor.cherrymusicplayer
CFGEOF
rm -rf "$T/aar-files"
