#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml, exec-maven-plugin). Maven cannot put an .aar on
# javac's classpath, so this unpacks the AndroidX AARs that maven-dependency-plugin copied into
# target/aars: their classes into target/classes (test-only ones into target/aar-test-classes,
# which surefire adds to the classpath without scanning it for tests), their
# resources for Debian's aapt v1, which then makes R for the app and for each library package and
# packs the resources that Robolectric reads (target/promemoria.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
exploded=$target/aars/exploded
rm -rf "$exploded" "$target/generated-sources/aapt"
mkdir -p "$exploded" "$target/classes" "$target/aar-test-classes" "$target/generated-sources/aapt"

unpack_classes() { # $1 = unpacked AAR, $2 = classes folder
    local jar
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
    done
    return 0
}

res_dirs=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    dir=$exploded/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    unpack_classes "$dir" "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the aapt2 form <id name="x"/>.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] && continue
    dir=$exploded/test-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    unpack_classes "$dir" "$target/aar-test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" \
    -F "$target/promemoria.ap_"
