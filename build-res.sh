#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts
# their classes on the class paths, rewrites their resources for Debian's aapt and compiles them with
# the app's own into target/resources.ap_, the APK that Robolectric loads. The app keeps its own R.java.
set -euo pipefail
T=$PWD/target; U=$T/aar-x; G=$T/generated-sources/r; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$G"; mkdir -p "$U/ids/values" "$G" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=(); ids=""
for f in "$T"/aar/*.aar; do
    n=$(basename "$f" .aar); d=$U/$n; unzip -qo "$f" -d "$d"
    dest=$T/classes; case $n in monitor-*|espresso-*) dest=$T/test-classes;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    [ -d "$d/res" ] || continue
    rm -rf "$d"/res/*-v3[0-9] "$d"/res/*-v3[0-9]-* "$d"/res/*-v[4-9][0-9]*
    macros=$(find "$d/res" -path '*/values/*.xml' -exec cat {} + | perl -0777 -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
    find "$d/res" -name '*.xml' -print0 | MACROS="$macros" xargs -0r perl -0777 -pi -e '
        BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
        s/<macro name="[^"]+">[^<]*<\/macro>//g; s/\@macro\/([\w.]+)/$m{$1}/g;
        s/<id name=/<item type="id" name=/g;
        s/(<attr name="android:\w+") format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g;
        s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
        s/<dimen name="(\w+)">(\d+%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -f "$d/R.txt" ] && ids+=$(awk '$2 == "id" { printf "<item type=\"id\" name=\"%s\"/>\n", $3 }' "$d/R.txt")$'\n'
done
printf '<resources>\n%s\n</resources>\n' "$(sort -u <<< "$ids")" > "$U/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${res[@]}" \
    -S "$U/ids" -J "$G" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$G/com/example/shareb/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.shareb
EOF
