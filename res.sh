#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aars, puts their classes on the
# classpath and compiles the app's resources with theirs through Debian's aapt (v1), which
# writes target/resources.ap_ and the R classes the libraries' code reads.
set -euo pipefail
target=$1
gen=$2
base=$(dirname "$0")
rm -rf "$target/aar" "$gen"
mkdir -p "$target/classes" "$target/test-classes" "$gen"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Test-only libraries (androidx.test.*) stay off the app's classpath.
    classes=$target/classes
    [[ $name == androidx.test* ]] && classes=$target/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    [[ $name == androidx.test* ]] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# The app's R and androidx.fragment's R are committed sources with pinned ids.
rm -f "$gen/com/example/bluetoothalert/R.java" "$gen/androidx/fragment/R.java"
# androidx.core reads android:lStar (API 31) through ColorStateListItem, which aapt v1 cannot
# know: put the attribute back where a build against API 31 places it.
grep -rl 'ColorStateListItem_lStar' "$gen" | xargs perl -0pi -e '
    s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
    s/(ColorStateListItem_alpha = )2;/${1}3;/;
    s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static int ColorStateListItem_android_lStar = 2;/'
