#!/bin/sh
# Run by the build: AAR classes to target/classes, Capacitor's and R sources to target/src, resources to app.ap_
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res" pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p target/src && cp -r $cap/java/. target/src
aapt package -f -m --auto-add-overlay $res -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -F target/app.ap_ -J target/src --custom-package com.getcapacitor.android --extra-packages $pkgs
