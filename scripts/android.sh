#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpacks the support AARs (classes to target/classes,
# res/ to aapt), runs aapt for R and target/resources.ap_, and builds the JNI library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target

case "$1" in
resources)
    mkdir -p "$T/classes" "$T/generated-sources/r"
    res=(-S src/main/res)
    packages=()
    for aar in "$T"/aar/*.aar; do
        dir="$T/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
    aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
        -I /usr/share/android-framework-res/framework-res.apk \
        -J "$T/generated-sources/r" -F "$T/resources.ap_" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")"
    ;;
native)
    mkdir -p "$T/native"
    g++ -O2 -std=c++17 -shared -fPIC -I"$2/include" -I"$2/include/linux" \
        src/main/cpp/native-lib.cpp -o "$T/native/libnative-lib.so"
    ;;
esac
