#!/usr/bin/env bash
# Links the app's resources (src/main/res, src/main/assets, src/main/AndroidManifest.xml) together with the
# Android libraries' resources with Debian's aapt against the framework's resources, generating R for the
# app and for each library package, the resource apk, and the config Robolectric reads to load them.
# Usage: link-resources.sh ROOT LIBS_TARGET APP_TARGET
set -e
root=$1 libs=$2 target=$3
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$target/test-config/com/android/tools"
args=()
for dir in "$libs"/res/*/; do args+=(-S "$dir"); done
packages=$(sort -u "$libs/res-packages.txt" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" -A "$root/src/main/assets" \
  -I "$framework" --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"
# the framework attribute android:lStar (API 31) was left out of the libraries' styleables above; the library code
# still reads its index, which it shares with the library's own lStar attribute
find "$gen" -name R.java -exec perl -0pi -e 's/(public static (?:final )?int ColorStateListItem_lStar = (\d+);)/$1\n        public static final int ColorStateListItem_android_lStar = $2;/ unless /ColorStateListItem_android_lStar/' {} +
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixroren.android
PROPS
