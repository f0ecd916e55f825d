#!/usr/bin/env bash
# Maven step (generate-sources): unpacks the AARs that maven-dependency-plugin copied into target/aar
# (classes into target/classes, those only the tests use into target/test-classes), then makes R.java for the app
# and every library, and the resource APK with the assets, with Debian's aapt (framework-res.apk, API 29).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
unpack() { # aar, classes dir
    local d=$T/aar-x/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    if [ -d "$d/res" ]; then
        # aapt 29 knows neither android:lStar (API 31) nor the <id name=""/> shorthand: rewrite both,
        # keeping the R field names (ColorStateListItem_android_lStar).
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)); fi
}
for a in $T/aar/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar-test/*.aar; do [ -f "$T/aar/$(basename "$a")" ] || unpack "$a" $T/test-classes; done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I $FW -J $T/generated-sources/r --extra-packages "$extra" -F $T/app.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=tv.brironex.app
P
