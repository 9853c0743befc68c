#!/usr/bin/env bash
# Unpacks the AARs Maven copied to <target>/aar, runs Debian's aapt on the app's and the AARs' resources,
# writes R.java, the resource apk and the test_config.properties that Robolectric reads.
# Usage: android-res.sh <basedir> <target>
set -euo pipefail
base=$1
target=$2
JAR=${JAR:-jar}
AAPT=${AAPT:-aapt}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
exploded=$target/aar-exploded
gen=$target/generated-sources/r
stamp=$target/android-res.stamp

newest=$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" "$target/aar" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$newest" ]; then
    exit 0
fi

rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes"

unpack_classes() { # <jar> <dest>
    (cd "$2" && "$JAR" xf "$1" && rm -rf META-INF/*.SF META-INF/*.RSA META-INF/*.DSA)
}

resdirs=()
for scope in compile runtime test; do
    [ -d "$target/aar/$scope" ] || continue
    for aar in "$target/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$exploded/$name
        mkdir -p "$dir"
        (cd "$dir" && "$JAR" xf "$aar")
        dest=$target/classes
        [ "$scope" = test ] && dest=$target/test-classes
        [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$dest"
        for lib in "$dir"/libs/*.jar; do
            [ -f "$lib" ] && unpack_classes "$lib" "$dest"
        done
        if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 reads neither <id> tags in values, format on android: attrs, nor forward @id/ references.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            resdirs+=(-S "$dir/res")
        fi
    done
done

# Library packages whose bytecode reads its own R class get one generated too.
packages=$(cd "$target/classes" && grep -rl --include='*.class' -E '/R\$(attr|styleable|id|layout|string|dimen|color|drawable|style|integer|bool|anim|animator|interpolator)' . \
    | xargs -r -n 200 grep -aohE '[a-z][a-z0-9_]*(/[a-z][a-z0-9_]*)+/R\$' | sort -u | sed -e 's#/R\$##' -e 's#/#.#g' \
    | grep -v -e '^dorberix\.' -e '^androidx\.lifecycle\.runtime$' | paste -sd: -)

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J "$gen" ${packages:+--extra-packages "$packages"} -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=dorberix.verbtex
EOF
touch "$stamp"
