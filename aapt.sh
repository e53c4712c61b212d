#!/bin/sh
# Run by exec-maven-plugin in generate-sources (argument: the build directory), after
# dependency:copy-dependencies put the AARs in its aar/. Unpacks each AAR, extracts its classes into
# classes/ (so javac and surefire see them), compiles app + AAR resources with aapt v1 into
# resources.apk + R.java (app and AAR packages), and points Robolectric at them.
set -e
T="${1:-$PWD/target}" RES="-S src/main/res" PKGS=""
mkdir -p "$T/classes" "$T/r" "$T/test-classes/com/android/tools"
for aar in "$T"/aar/*.aar; do
  d="${aar%.aar}"; rm -rf "$d"; mkdir "$d"; (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$T/classes" && jar xf "$j"); done
  # aapt v1 does not know the <id name=".."/> shorthand used by newer AARs
  [ -d "$d/res/values" ] && sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml
  [ -n "$(ls "$d/res" 2>/dev/null)" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
[ -d src/main/assets ] && RES="$RES -A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES --extra-packages "${PKGS#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" -F "$T/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
