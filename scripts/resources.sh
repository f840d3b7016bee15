#!/usr/bin/env bash
# Runs Debian's aapt over the app's and the AARs' resources: generates R and the resources APK,
# unpacks each AAR's classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res) pkgs=()
while IFS=: read -r g a type v scope path; do
  [ "$type" = aar ] || continue
  d=$T/aar/$a-$v; out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  unzip -qo "$path" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -d "$d/res" ] && [ "$scope" != test ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done < <(sed 's/^ *//' $T/aars.txt)
# aapt v1 trips on AAPT2-isms in library resources
sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  $T/aar/*/res/values*/*.xml
sed -i 's|"@id/|"@+id/|g' $T/aar/*/res/layout*/*.xml
sed -i -E 's/ android:lStar="[^"]*"//g' $T/aar/*/res/color*/*.xml 2>/dev/null || true
sed -i -E '/<attr name="android:lStar"/d' $T/aar/*/res/values*/*.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I $FW -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
# aapt v1 knows no API-31 attrs: core's ColorStateListItem_android_lStar is aliased to its own lStar
for r in $(grep -rl 'int ColorStateListItem_lStar' $T/generated-sources/r); do
  sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$r"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
