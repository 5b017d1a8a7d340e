#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): takes the classes and resources out of
# each AAR, then has aapt make R (the app's and each AAR package's) and the resource apk that
# Robolectric loads, with the test config that points it at them.
set -euo pipefail
cd "$(dirname "$0")/../.."
target=target
rm -rf "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-classes" "$target/aar-res" "$target/generated-sources/r" "$target/test-config/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/aar-classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=net.mivorio.dev24266.app223441
PROPS
