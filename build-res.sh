#!/bin/bash
# Unpacks the support-library AARs and runs Debian's aapt: R.java for the app and each library
# with resources, and the resource package that Robolectric reads.
set -e
FRAMEWORK_RES="$1"
mkdir -p target/aar target/classes target/generated-sources/r
RES_ARGS=()
PACKAGES=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I "$FRAMEWORK_RES" -J target/generated-sources/r --extra-packages "$EXTRA" \
    -A src/main/assets -0 "" -F target/resources.ap_
