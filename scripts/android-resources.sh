#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts: unpacks the AARs that Maven copied to
# target/aar (classes onto the class path, resources beside the app's), then has aapt write R for
# every package and the resource package that Robolectric loads.
# Usage: android-resources.sh <framework-res.apk>, run from the project root.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack_classes() { # <aar dir> <destination>
    local jar
    for jar in "$1/classes.jar" "$1"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -f "$2/META-INF/MANIFEST.MF"
}

res_args=()
packages=(com.renlalio.baselibrary com.valrobex.adlibrary)
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/x/$name"
    unzip -qo "$aar" -d "$dir"
    if [ ! -f "$t/aar/main/$name.aar" ]; then
        unpack_classes "$dir" "$t/test-classes"
        continue
    fi
    unpack_classes "$dir" "$t/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither <id name="X"/> nor a format on an android: attribute.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")/$1$2/g; s/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/$1/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$t/generated-sources/r" \
    --custom-package com.valrobex.gouyu --extra-packages "$extra" \
    -F "$t/res.ap_"
