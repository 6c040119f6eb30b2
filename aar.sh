#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and aapt
# packages their res/ with the app's into target/resources.ap_ and writes every R class.
set -e
t=target x=target/aar-unpacked
rm -rf $x $t/generated-sources/r && mkdir -p $x $t/classes $t/generated-sources/r
res= pkgs=
for a in $t/aar/*.aar; do
  d=$x/$(basename $a .aar)
  unzip -qo $a classes.jar 'res/*' AndroidManifest.xml -d $d || true
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# Debian's aapt (framework-res of API 29) knows neither android:lStar nor <id name="..."/>.
find $x -path '*/res/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
  -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  -J $t/generated-sources/r --custom-package androidx.media3.ui --extra-packages ${pkgs#:}
