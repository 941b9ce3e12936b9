#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root. Unpacks the AARs that dependency:copy
# left in target/aar: their classes onto the class path (target/classes; target/aar-test's onto
# the test class path), their res folders for aapt. Rewrites what Debian's aapt v1 can't read,
# then links src/main/res with them against android-all 14's framework table into
# target/app.ap_ (Robolectric's resource apk) and R.java for the app and each library package.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res=()
libraries=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in */aar-test/*) classes="$t/test-classes" ;; *) classes="$t/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then libraries+=("$dir"); fi
done

# aapt v1 knows <item type="id"> only, not the short <id name="x"/>; it refuses a format on a
# framework attribute and a percentage in <dimen>; and it wants "@+id/x" for ids that a layout
# names before it defines them.
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
find "$t/aar-x" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$t/framework-34.jar" -J "$t/generated-sources/r" -F "$t/app.ap_" --output-text-symbols "$t"

# Each library's R class holds the symbols of its own R.txt, with the ids of the linked table;
# symbols of other versions of its dependencies, absent from the table, are left out.
for dir in "${libraries[@]}"; do
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    out="$t/generated-sources/r/${package//.//}"
    mkdir -p "$out"
    awk -v package="$package" '
        NR == FNR { key = $2 " " $3; $1 = $2 = $3 = ""; value[key] = substr($0, 4); next }
        FNR == 1 { print "package " package ";\npublic final class R {" }
        $2 != type { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
        ($2 " " $3) in value { print "        public static final " $1 " " $3 " = " value[$2 " " $3] ";" }
        END { print "    }\n}" }
    ' "$t/R.txt" "$dir/R.txt" > "$out/R.java"
done
