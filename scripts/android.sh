#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven resolved (their classes onto the
# class path), links src/main/res with theirs through Debian's aapt (R classes and
# target/resources.ap_), and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Nothing to do while the linked resources are newer than everything they are made from.
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml scripts "$T"/aars-*.txt -newer "$T/resources.ap_" | head -1)" ]; then
    exit 0
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

res_dirs=()
packages=()

# unpack LIST CLASSES_DIR: each AAR in LIST not unpacked yet goes to target/aar/NAME.
unpack() {
    local aar name dir jar pkg
    for aar in $(tr ':' ' ' < "$1"); do
        name=$(basename "$aar" .aar)
        dir=$T/aar/$name
        [ -d "$dir" ] && continue
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 needs <item type="id"> for ids, no format= on android: attributes, and
            # @+id/ where a layout names an id before it is declared.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
            res_dirs+=(-S "$dir/res")
        fi
        if [ -f "$dir/R.txt" ]; then
            pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            packages+=("$pkg")
        fi
    done
}

unpack "$T/aars-main.txt" "$T/classes"
unpack "$T/aars-test.txt" "$T/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=suri.compass
EOF
