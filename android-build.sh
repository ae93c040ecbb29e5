#!/usr/bin/env bash
# Does what Android's build would before javac: puts the classes of the AAR dependencies on the
# class path, links their resources and the app's with aapt2 into R classes and a resource APK,
# and tells Robolectric where these lie. Called by Maven with the main and the test AAR paths.
set -euo pipefail
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out"
mkdir -p "$out/flat" "$out/gen" target/classes target/test-classes/com/android/tools
links=() packages=()
IFS=: read -ra main <<< "$1"
IFS=: read -ra test <<< "$2"

unpack() { # aar, folder for its classes
    local dir="$out/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        links+=(-R "$dir/res.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

# Dependencies first, so that a library overrides what it depends on.
for ((i = ${#main[@]} - 1; i >= 0; i--)); do unpack "${main[i]}" target/classes; done
for aar in "${test[@]}"; do
    [[ " ${main[*]} " == *" $aar "* ]] || unpack "$aar" target/test-classes
done

aapt2 compile --dir src/main/res -o "$out/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --java "$out/gen" \
    --auto-add-overlay --extra-packages "$extra" "${links[@]}" -R "$out/flat/app.zip" -o "$out/resources.ap_"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=net.melvanix
PROPERTIES
