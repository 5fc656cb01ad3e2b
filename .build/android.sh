#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths,
# compiles the resources and every R class with Debian's aapt, writes Robolectric's
# test_config.properties, and builds the native stand-in libcocos2dcpp.so from stubs/native.
set -euo pipefail
target=$1
root=$(pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res" "$target/native"
res_args=(-S src/main/res)
packages=kr.co.sysavan.sspabout:kr.co.sysavan.ssboard:kr.co.sysavan.sscoupon:kr.co.sysavan.pinkfongid.membership
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aars/$name"
  [ "$aar" -nt "$file" ] || { rm -rf "$aar"; mkdir -p "$aar"; unzip -qo "$file" -d "$aar"; }
  case "$name" in monitor|espresso-idling-resource) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
  [ -f "$aar/classes.jar" ] && (cd "$out" && unzip -qo "$aar/classes.jar")
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    rm -rf "$target/aar-res/$name" && cp -r "$aar/res" "$target/aar-res/$name"
    # aapt v1 rejects <id name="x"/> in library values
    { grep -rl "<id name=" "$target/aar-res/$name" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$target/aar-res/$name")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=kr.co.sysavan.cartown_android_googlemarket
PROPS
if ls stubs/native/*.c >/dev/null 2>&1; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libcocos2dcpp.so" stubs/native/*.c
fi
