#!/usr/bin/env bash
# Does what Android's Gradle plugin would, in Maven's generate-sources: fetches Capacitor,
# unpacks the AARs in target/dependency (classes into target/classes) and has aapt compile the
# resources of the app, Capacitor and the AARs into target/resources.ap_, with the R
# classes that the libraries read in target/r and the merged assets in target/assets.
set -e
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=() packages=
for aar in target/dependency/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  # aapt 1 takes <item type="id"> where AARs write <id>.
  [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p target/assets target/r
cp -r src/main/assets/. "$cap/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$cap/res" "${res[@]}" \
  -A target/assets -F target/resources.ap_ -J target/r \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
