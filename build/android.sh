#!/usr/bin/env bash
# Build step that Maven runs at generate-sources, after copying the AARs to target/aar: puts each
# AAR's classes on the class path (target/classes), writes each library's R class from its R.txt
# (target/generated-sources/r) and packages the app's resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
    pasta="${aar%.aar}"
    rm -rf "$pasta"
    # unzip exits 11 when an AAR lacks one of the names.
    unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$pasta" || [ $? -eq 11 ]
    [ ! -f "$pasta/classes.jar" ] || unzip -qo "$pasta/classes.jar" -d target/classes
    if [ -s "$pasta/R.txt" ]; then
        pacote=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$pasta/AndroidManifest.xml" | head -n 1)
        mkdir -p "target/generated-sources/r/${pacote//.//}"
        sort -s -k2,2 "$pasta/R.txt" | awk -v pacote="$pacote" '
            BEGIN { print "package " pacote ";\npublic final class R {" }
            $2 != tipo { if (tipo != "") print "}"; tipo = $2; print "public static final class " tipo " {" }
            { valor = $4; for (i = 5; i <= NF; i++) valor = valor " " $i; print "public static " $1 " " $3 " = " valor ";" }
            END { if (tipo != "") print "}"; print "}" }' > "target/generated-sources/r/${pacote//.//}/R.java"
    fi
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/recursos.ap_
