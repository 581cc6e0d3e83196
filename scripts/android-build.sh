#!/usr/bin/env bash
# Build steps Maven has no plugin for, run from the pom in generate-sources:
#  1. unpack each AAR copied to target/aars: its classes.jar onto the class path (target/classes), its res for aapt;
#  2. aapt (Debian's, v1) makes R for the app and every library, and the resource apk Robolectric loads;
#  3. gcc builds the native-lib stand-in (stubs/native-lib) into target/native.
set -euo pipefail
framework_res="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework_res" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/app-res.apk"

java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -Wall \
    -I "$java_home/include" -I "$java_home/include/linux" \
    -o "$target/native/libnative-lib.so" "$base/stubs/native-lib/native-lib.c"
