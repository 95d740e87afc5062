#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs that maven-dependency-plugin copied
# (their classes onto the class path), then let aapt make R and target/resources.ap_ from src/main/res
# and the libraries' res, and tell Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
unpack() { # $1 = aars folder, $2 = classes folder; prints each library's res folder and package
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      echo "$d/res $pkg"
    fi
  done
}
libs=$(unpack $t/aars/main $t/classes)
unpack $t/aars/test $t/test-classes > /dev/null

args=() pkgs=()
while read -r res pkg; do
  [ -n "$res" ] || continue
  args+=(-S "$res"); pkgs+=("$pkg")
done <<< "$libs"
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.albeno.zjzmlp
PROPS
