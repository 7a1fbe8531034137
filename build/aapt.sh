#!/bin/sh
# Unpacks the AARs (classes to target/classes, Robolectric's to target/test-classes), then runs aapt:
# R.java to target/generated-sources/r, resources + assets to target/mzy.ap_, Robolectric's test_config.properties.
set -e
B=$(cd "$(dirname "$0")/.." && pwd)
T=$B/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # aar-dir classes-dir
    for a in "$1"/*.aar; do
        [ -f "$a" ] || continue
        d=${a%.aar}
        [ -d "$d" ] || unzip -qo "$a" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$2"
        done
    done
    return 0
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"
res="-S $B/src/main/res"
for n in design preference-v7 appcompat-v7; do
    res="$res -S $T/aars/com.android.support.$n-28.0.0/res"
done
pkgs=""
for d in "$T"/aars/*/; do
    d=${d%/}
    case "$d" in *support.design-*|*preference-v7-*|*appcompat-v7-*) ;; *) [ -d "$d/res" ] && res="$res -S $d/res" ;; esac
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p" ;; esac
    fi
done
assets=""
[ -d "$B/src/main/assets" ] && assets="-A $B/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --custom-package com.renlario.mzy --extra-packages "${pkgs#:}" -F "$T/mzy.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/mzy.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.renlario.mzy
P
