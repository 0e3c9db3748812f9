#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars/{main,test}, puts their classes on the class path (target/classes, or target/test-classes
# for test-only AARs), then runs Debian's aapt once to make the app's R, every library's R and the
# binary resources package that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for kind in main test; do
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue  # test-scope copies repeat the main AARs
        unzip -q -o "$aar" -d "$dir"
        dest=$target/classes
        [ "$kind" = test ] && dest=$target/test-classes
        [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
        [ "$kind" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # This aapt rejects <id name="x"/> in values; write it the older way (working copy only).
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
            res_args+=(-S "$dir/res")
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^cn\.renridex\.streamer$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$gen" \
    -S "$root/src/main/res" "${res_args[@]}" -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cn.renridex.streamer
PROPS
