#!/bin/sh
# Run by exec-maven-plugin (generate-sources) with the build folder as $1, after aars.txt was written:
# unzips each AAR's classes into the class path and has Debian's aapt make R and the resources apk.
set -eu
T=$1; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=com.velsadex.slib
for f in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $T/classes
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -d $d/res ] || continue
  S="$S -S $d/res"
  # aapt v1 knows no <id name=".."/>; android:lStar (API 31) is not in framework-res
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $P
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.pridator.drinkwaterreminder
P
