#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar and links the app's resources
# with Debian's aapt: R classes to target/generated-sources/r, the resource APK to
# target/resources.apk, and Robolectric's test_config.properties to target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
target="$PWD/target"
gen="$target/generated-sources/r"
rm -rf "$target/aar/res" "$gen"
mkdir -p "$gen" "$target/aar/res" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in */aar/test/*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
    unzip -p "$aar" classes.jar > "$target/aar/$name.jar"
    # support-v4's classes.jar holds only META-INF, which unzip then reports as "nothing to do"
    unzip -qo "$target/aar/$name.jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]
    if [ "$classes" = "$target/classes" ] && unzip -Z1 "$aar" | grep '^res/.' > /dev/null; then
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$target/aar/res/$name"
        res_dirs+=(-S "$target/aar/res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/res/$name/AndroidManifest.xml")")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.apk" "${res_dirs[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dorvefen.dialerlockscreen.widget1
PROPS
