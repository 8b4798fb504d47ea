#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and makes R and the resource APK with aapt.
# Usage: aapt.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/$name/"
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    # androidx.test comes with Robolectric: test dependencies only.
    case "$name" in androidx.test*) dest="$target/test-aar-classes" ;; *) dest="$target/classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd "$dest" && jar xf "$jar" && rm -rf META-INF)
    done
    [ -d "$aar"res ] && res_args+=(-S "$aar"res)
    if [ -d "$aar"res ] && [ -f "$aar"AndroidManifest.xml ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=galmera.alertme
PROPS
