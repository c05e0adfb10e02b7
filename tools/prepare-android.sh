#!/usr/bin/env bash
# Build step, run by Maven at generate-sources. Maven puts no AAR on a class path and has no Android
# tools, so this unpacks each AAR's classes.jar into the build output, turns the AIDL into Java, and
# packages the plug-in's resources with the libraries' (aapt) into the apk that Robolectric loads,
# writing the libraries' R classes beside it.
# Usage: prepare-android.sh BASEDIR BUILD_DIR CLASSES_DIR RESOURCES_APK FRAMEWORK_RES_APK
set -eu
base=$1 out=$2 classes=$3 apk=$4 frameworkres=$5
mkdir -p "$classes" "$out/generated-sources/aidl" "$out/generated-sources/r"
overlays=() packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -p "$aar" classes.jar > "$out/aar-classes.jar"
    unzip -qo "$out/aar-classes.jar" -d "$classes"
    if unzip -Z1 "$aar" | grep -q '^res/.\+/.'; then
        rm -rf "$out/aar-res/$name" && mkdir -p "$out/aar-res/$name"
        unzip -qo "$aar" 'res/*' -d "$out/aar-res/$name"
        # aapt (1) knows no <id> tag in values: the same declaration written as an item
        find "$out/aar-res/$name/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        overlays+=(-S "$out/aar-res/$name/res")
        packages+=("$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)")
    fi
done
aidl -I"$base/src/main/aidl" -o"$out/generated-sources/aidl" "$base/src/main/aidl/com/quaviro/sled/plugin/aidl/ChatRtcApi.aidl"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${overlays[@]}" \
    -I "$frameworkres" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/generated-sources/r" -F "$apk"
