#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the classes of every AAR, makes the
# library's resource APK and the R classes of it and of each AAR with Debian's aapt, and writes
# Robolectric's test_config.properties. Usage: android-res.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/android-classes
work=$target/aar-unpacked
rm -rf "$out" "$work" "$target/r-src"
mkdir -p "$out" "$work" "$target/r-src" "$target/test-config/com/android/tools"
res=()
[ -d "$base/src/main/res" ] && res=(-S "$base/src/main/res")
pkgs=()
for aar in "$target"/aars/*.aar; do
    d=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -d "$d/res" ]; then
        # aapt (v1) knows ids only as <item type="id">, and Debian's framework (API 29) has no lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's#<attr name="android:lStar"/>##g' -e 's/android:lStar="[^"]*"//g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f --auto-add-overlay -m -J "$target/r-src" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
javac -nowarn -d "$out" $(find "$target/r-src" -name R.java)
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=co.almeza.nfc
PROPS
