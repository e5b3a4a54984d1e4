#!/bin/bash
# Links the app's resources with those of the unpacked AARs through Debian's aapt: writes R.java
# for the app and every library package, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
# Each AAR is unpacked once; the classes of its classes.jar go to target/classes, which is on every
# class path.
mkdir -p target/aars target/classes
for file in target/aar-files/*.aar; do
    aar=target/aars/$(basename "$file" .aar)
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar"
        (cd "$aar" && jar xf "../../../$file")
        if [ -f "$aar/classes.jar" ]; then
            (cd target/classes && jar xf "../../$aar/classes.jar" && rm -rf META-INF)
        fi
    fi
done
out=target/generated-sources/r
mkdir -p "$out" src/main/assets
res=()
packages=()
for aar in target/aars/*/; do
    if [ -d "$aar/res" ]; then
        # aapt 10 reads no <id> tag.
        find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$aar/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    if [ -n "$package" ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
