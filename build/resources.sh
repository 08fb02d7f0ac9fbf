#!/bin/bash
# Builds the resource apk Robolectric loads (target/resources.ap_) with Debian's aapt, every id pinned
# to the committed R.java, and fails if an id drifts or a resource the code uses is missing.
# Usage (from the repo root): bash build/resources.sh [OUT_DIR]   (or RES_OUT=...; default target)
set -e
export LC_ALL=C
T=${1:-${RES_OUT:-target}}
FW=/usr/share/android-framework-res/framework-res.apk
RJAVA=src/main/java/com/evrinix/biz/silkup/R.java
G=$T/generated-res
mkdir -p $T/aapt1 $T/aapt2 $G/values $T/test-classes/com/android/tools

# "type name id" for every int in R.java (styleable arrays and indexes left out)
awk '/static final class/ { t = $5 } t != "styleable" && /static final int / { sub(";", "", $7); print t, $5, $7 }' \
    $RJAVA | sort > $T/rjava.txt

# Pass 1: what exists
aapt package -f -M AndroidManifest.xml -S res -I $FW -J $T/aapt1 --output-text-symbols $T/aapt1
awk '$1 == "int" { print $2, $3 }' $T/aapt1/R.txt | sort > $T/exists.txt
extra=$(comm -23 $T/exists.txt <(awk '{ print $1, $2 }' $T/rjava.txt))
[ -z "$extra" ] || { echo "resources.sh: not in R.java: $extra" >&2; exit 1; }

# public.xml: pin each existing resource to R.java's id
awk 'NR == FNR { have[$1 " " $2] = 1; next } have[$1 " " $2] {
        if ($1 == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", $2
        printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }
    BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" } END { print "</resources>" }' \
    $T/exists.txt $T/rjava.txt > $G/values/public.xml

# Pass 2: the apk
aapt package -f -M AndroidManifest.xml -S res -S $G --auto-add-overlay -I $FW -F $T/resources.ap_ \
    -J $T/aapt2 --output-text-symbols $T/aapt2

# Every id equal to R.java's; every resource the code names present
drift=$(awk '$1 == "int" { print $2 "_" $3, $4 }' $T/aapt2/R.txt | sort | comm -23 - <(awk '{ print $1 "_" $2, $3 }' $T/rjava.txt | sort))
[ -z "$drift" ] || { echo "resources.sh: ids differ from R.java: $drift" >&2; exit 1; }
used=$( (grep -rhoP '(?<!android\.)\bR\.[a-z]+\.\w+' --include=*.java src/main/java | grep -v '^R\.styleable' \
    | sed 's/^R\.//; s/\./ /'; echo raw silk_default_ringtone) | sort -u)
missing=$(comm -23 <(echo "$used") <(awk '$1 == "int" { print $2, $3 }' $T/aapt2/R.txt | sort))
[ -z "$missing" ] || { echo "resources.sh: missing resources the code uses:" $missing >&2; exit 1; }

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.evrinix.biz.silkup
EOF
echo "resources.sh: $T/resources.ap_ built, $(grep -c '<public' $G/values/public.xml) ids pinned"
