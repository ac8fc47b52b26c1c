#!/usr/bin/env bash
# Unpacks the jars and AARs that the dependency plugin copied to target/libraries: their classes go
# to target/classes, the AARs' res is made readable for Debian's aapt (v1). aapt then makes, from
# the app's res first and every library's res, the R classes of the app and of each library
# package (compiled into target/classes) and the resources APK that Robolectric loads through
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/target"
app=$(cd ../.. && pwd)/src/main
rm -rf aar r && mkdir -p aar r classes/com/android/tools
res=(-S "$app/res")
packages=()
for jar in libraries/*.jar; do
    unzip -qo "$jar" -d classes
done
for file in libraries/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$app/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F resources.apk
javac -nowarn -d classes $(find r -name R.java)
cat > classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/resources.apk
android_merged_manifest=$app/AndroidManifest.xml
android_custom_package=com.ua.lordevo
PROPERTIES
