#!/usr/bin/env bash
# Build step (Maven runs it in generate-sources, from the project folder): compiles the app's,
# Capacitor's and every AAR's res/ with Debian's aapt into one resources apk, writes the library
# R classes, puts the AARs' classes into target/classes for javac and the tests, and writes the
# config through which Robolectric finds the apk, the manifest and the assets.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
rm -rf "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
cp -r "$cap/assets/." "$t/assets/"
for file in "$t"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    # aapt 1 knows ids only in their long form.
    find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  fi
  [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$t/assets/"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"
# The app's own R is the hand-written one in src/main/java.
rm "$t/generated-sources/r/com/pos/system/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.pos.system
END
