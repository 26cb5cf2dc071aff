#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied into target/aars into a folder of its own,
# puts its classes into target/classes, and makes R and target/resources.ap_ with Debian's aapt
# (an AAR's classes.jar holds no R classes: --extra-packages makes them).
set -euo pipefail
cd "$(dirname "$0")/.."
res=()
packages=()
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
