#!/bin/sh
# Android's Gradle plugin in short: fetch and unpack the libraries that Capacitor names, run aapt.
set -e
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target/libs
if [ ! -d $t ]; then
  mkdir -p $t
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read g a v p; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>
      <type>${p:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < android-libs.txt
    echo '</dependencies></project>'; } > $t/pom.xml
  mvn -q -f $t/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$t"
  for f in $t/*.aar; do unzip -q "$f" -d "${f%.aar}"; done
  for j in $t/*.jar $t/*/classes.jar $t/*/libs/*.jar; do [ ! -f "$j" ] || unzip -qqo "$j" -x 'META-INF/*' -d target/classes; done
fi
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|; s|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' $t/*/res/values/values.xml
mkdir -p target/assets target/gen target/classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res $(for r in $t/*/res; do echo -S $r; done) -A target/assets -J target/gen -F target/res.apk \
  --custom-package com.getcapacitor.android --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/*/AndroidManifest.xml | paste -sd:)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.com.priroto.premiumtrack\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/res.apk" > target/classes/com/android/tools/test_config.properties
