#!/usr/bin/env bash
# Does for Maven what it has no plugin for: unpacks the AARs that maven-dependency-plugin copied
# (their classes into target/classes), runs Debian's aapt over the app's and the AARs' resources
# (the library R classes and the resource package), and writes Robolectric's test_config.properties.
# Called by maven-antrun-plugin with the build directory and framework-res.apk.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
generated=$target/generated-sources/r
rm -rf "$aars" "$generated"
mkdir -p "$aars" "$generated" "$target/classes" "$target/test-classes/com/android/tools"

res=()
packages=()
for file in "$target"/aars/*.aar; do
    dir=$aars/$(basename "$file" .aar)
    unzip -q -o "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 wants ids as items, and knows no android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I "$framework" -J "$generated" -F "$target/resources.ap_" \
    --custom-package "${packages[0]}" --extra-packages "$(IFS=:; echo "${packages[*]:1}")"

# androidx.core still reads ColorStateListItem_android_lStar: put the attribute back in each R, in id order.
for r in $(grep -rl 'ColorStateListItem_android_alpha' "$generated"); do
    perl -0pi -e '
        s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
        s/(ColorStateListItem_(?:alpha|lStar) = )(\d+)/$1 . ($2 + 1)/ge;
        s/(\n(\s*)public static final int ColorStateListItem_android_alpha = 1;)/$1\n$2public static final int ColorStateListItem_android_lStar = 2;/;
    ' "$r"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanvinex.radios
PROPERTIES
