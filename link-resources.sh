#!/bin/bash
# Run by Maven (generate-sources): puts the classes of the Android libraries (AARs) on the class
# path, links their resources with the app's into one resource apk with Debian's aapt2, writes R
# for the app and for each library package that uses one, and tells Robolectric where they are.
set -euo pipefail
t=target
rm -rf $t/aar $t/flat $t/r
mkdir -p $t/aar $t/flat $t/r $t/classes $t/test-classes/com/android/tools
overlays=()
packages=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    classes=$t/classes
    [[ $aar == $t/test-aars/* ]] && classes=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
        overlays+=(-R "$t/flat/$name.zip")
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${package//.//}/R\\$")" != 0 ]; then
        packages+=("$package")
    fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/resources.apk -I $t/link-android.jar --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${overlays[@]}" -R $t/flat/app.zip \
    --java $t/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velrilor.loveapp
EOF
