#!/bin/bash
# Part of the Maven build (initialize phase, after the AARs are copied into target/aar):
# unpacks them, puts each AAR's classes.jar on the class path (unzipped into target/classes) and makes R and
# the resources APK with Debian's aapt from the manifest, src/main/res and the AARs' res.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes/com/android/tools $T/aar-res $T/generated-sources/r
RES=(-S src/main/res)
PKGS=cn.covps.star
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar) && d=$T/aar/$n
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$pkg"
  [ -d "$d/res" ] || continue
  rm -rf "$T/aar-res/$n" && cp -r "$d/res" "$T/aar-res/$n"
  # Rewrites for Debian's aapt (API 29): <id name/> items, android: attrs with a format inside
  # declare-styleable, and layouts that name an id before it is declared.
  find "$T/aar-res/$n" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
    -e 's|<attr format="[^"]*" \(name="android:\)|<attr \1|g' {} +
  find "$T/aar-res/$n" -path '*/layout*' -name '*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
  RES+=(-S "$T/aar-res/$n")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lantatec.yzune.xingcheng
PROPS
