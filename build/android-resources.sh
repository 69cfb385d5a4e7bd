#!/usr/bin/env bash
# Does the Android build tools' part for the Maven build (there is no Android SDK here):
# unpacks each AAR's classes onto the class path (main AARs into target/classes, test-only ones
# into target/test-classes), then runs Debian's aapt once over the app's and every AAR's resources,
# giving the R classes of all of them (target/generated-sources/r) and the binary resource table
# (target/resources.ap_) that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"

# Unpack once per set of AARs.
if [ ! -f "$T/aar/.unpacked" ] || [ -n "$(find "$T/aars" -name '*.aar' -newer "$T/aar/.unpacked")" ]; then
    rm -rf "$T/aar" && mkdir -p "$T/aar"
    for aar in "$T"/aars/all/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$T/aar/$name"
        unzip -q -o "$aar" -d "$dir"
        dest="$T/test-classes"
        [ -f "$T/aars/main/$name.aar" ] && dest="$T/classes"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
        done
        if [ -d "$dir/res" ]; then
            # Android 10's aapt reads neither the <id name=".."/> shorthand nor android:lStar, which
            # framework-res doesn't define: the first becomes an id item, the second a local attribute
            # in its styleable (so the styleable's index stays) and is dropped where XML sets it.
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
                -e 's#[[:space:]]android:lStar="[^"]*"##g' \
                -e '/<item name="android:lStar">/d' {} +
        fi
    done
    touch "$T/aar/.unpacked"
fi

res_args=()
packages=()
for dir in "$T"/aar/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.briberen.app
PROPS
