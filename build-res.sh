#!/usr/bin/env bash
# build-res.sh BASEDIR TARGET R_PACKAGE EXTRA_PACKAGES(a:b) -- run by Maven after the gmavenplus AAR step:
# Debian's aapt makes R for the app's R package, the library and every AAR package, and the resource APK
# that Robolectric loads (found through test_config.properties).
set -euo pipefail
BASE=$1 T=$2 APP=$3 EXTRA=$4
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
OUT=$T/android RJ=$T/generated-sources/r CFG=$T/generated-test-resources/robolectric/com/android/tools
rm -rf "$OUT" "$RJ"; mkdir -p "$OUT/assets" "$RJ" "$CFG"
S=(-S "$BASE/src/main/res")                                   # first -S wins
while read -r d; do [ -n "$d" ] && S+=(-S "$d"); done < "$T/aar/res-dirs.txt"
while read -r d; do [ -n "$d" ] && cp -r "$d/." "$OUT/assets/"; done < "$T/aar/asset-dirs.txt"
cp -r "$BASE/src/main/assets/." "$OUT/assets/"
PKGS=$EXTRA
while read -r p; do [ -n "$p" ] && [ "$p" != "$APP" ] && PKGS="$PKGS:$p"; done < "$T/aar/packages.txt"
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/"
aapt package -f -m --auto-add-overlay --custom-package "$APP" --extra-packages "$PKGS" "${S[@]}" -A "$OUT/assets" \
  -M "$OUT/AndroidManifest.xml" -I $FW -J "$RJ" -F "$OUT/resources.ap_" 2>&1 \
  | { grep -v 'has no default translation' || true; }
[ "${PIPESTATUS[0]}" -eq 0 ] || { echo "aapt failed" >&2; exit 1; }
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$OUT/resources.ap_" "$OUT/AndroidManifest.xml" "$APP" > "$CFG/test_config.properties"
echo "aapt: $(find "$RJ" -name R.java | wc -l) R classes"
