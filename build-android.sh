#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes
# on the class path (target/classes), and links the app's, Capacitor's and the AARs' res and assets
# with Debian's aapt into target/resources.ap_, writing the R classes of Capacitor and androidx.
set -eu
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/unpacked target/assets
mkdir -p target/unpacked target/classes target/assets target/generated-sources/r
res=()
for aar in target/aar/*.aar; do
  dir=target/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name="x"/> nor the attribute android:lStar (Android 12): the first
    # becomes an id item, the second a plain float attr that keeps its styleable field.
    grep -rlE '<id |android:lStar' "$dir/res" | xargs -r sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
      -e '/^\s*android:lStar="[^"]*"\s*$/d; s| android:lStar="[^"]*"||g'
    res+=(-S "$dir/res")
  fi
done
# Android 10's aapt has no foregroundServiceType "health"; Robolectric reads the real manifest.
sed 's| android:foregroundServiceType="health"||' src/main/AndroidManifest.xml > target/AndroidManifest.xml
cp -r "$cap/assets/." src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A target/assets \
  -J target/generated-sources/r -F target/resources.ap_ --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.activity:androidx.fragment:androidx.coordinatorlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
