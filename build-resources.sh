#!/bin/sh
# Unpacks the support library AARs that Maven copied to target/aars, puts their classes into
# target/classes, and runs aapt to make R (for the app and the libraries that read R) and the
# resource package that Robolectric loads.
set -e
cd "$(dirname "$0")"
root=$(pwd)
res=""
mkdir -p target/classes target/generated-sources/r
for aar in target/aars/*.aar; do
    dir=target/aars-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$root/$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd target/classes && jar xf "$root/$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.preference \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_
