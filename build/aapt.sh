#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt, together with those of its AAR libraries, into
# target/resources.ap_, writes R.java for the app and each library package (and for the app's packages
# that hold no checked-in R.java), and tells Robolectric where they are (test_config.properties).
set -euo pipefail
root=$(cd "$1" && pwd)        # the checkout
target=$2                     # this module's target folder
libs=("${@:3}")               # target folders of the AAR modules
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
res_args=(-S "$root/src/main/res")
[ -d "$root/src/main/assets" ] && res_args+=(-A "$root/src/main/assets")
packages=(com.sysatra.feature.socialpublish com.sysatra.feature.wishlist)
for lib in "${libs[@]}"; do
  for d in "$lib"/aar-res/*/res; do [ -d "$d" ] && res_args+=(-S "$d"); done
  [ -f "$lib/aar-packages.txt" ] && mapfile -t -O "${#packages[@]}" packages < "$lib/aar-packages.txt"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.sysatra.app
PROPS
