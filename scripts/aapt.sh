#!/bin/sh
# Unpacks the aars that Maven copied to target/aars: their classes go to target/classes, and aapt
# compiles their resources and assets with the app's into target/resources.ap_, writing R for the
# app and each library. Robolectric finds that apk through test_config.properties.
set -e
t=$(pwd)/target
res="-S src/main/res"
assets=""
packages=""
for aar in "$t"/aars/*.aar; do
    d="$t/aars/$(basename "$aar" .aar)"
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    # androidx core's resources repeat support-compat's, which aapt refuses; its R is still written.
    case "$aar" in
        */core-1.*) ;;
        *) if [ -d "$d/res" ]; then res="$res -S $d/res"; fi ;;
    esac
    if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then assets="$assets -A $d/assets"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=direct.message.call.in
END
