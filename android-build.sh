#!/usr/bin/env bash
# Run by Maven (generate-sources) with the target folder: unpacks the AARs that the dependency
# plugin copied, puts their classes on the class paths, and has Debian's aapt make R and the
# resource package that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
src=$(dirname "$0")/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
res=() packages=()
for aar in "$target"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    classes=$target/test-classes
    if [ -e "$target/aar-app/$name.aar" ]; then classes=$target/classes; fi
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"; fi
    done
    if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/respiro.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/respiro.apk
android_merged_manifest=$(cd "$src" && pwd)/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.norsalix.respiro
PROPERTIES
