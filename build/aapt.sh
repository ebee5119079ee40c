#!/bin/bash
# Makes R for the app and every AAR package, and the resource APK, with Debian's aapt.
# $1 is Maven's target folder, where the pom copies the AARs to aar-files/. Each is unpacked in
# aars/, and its classes go to classes/, where javac and surefire find them.
set -e
target=$(cd "$1" && pwd)
app=$(cd "$(dirname "$0")/.." && pwd)
args=() packages=()
mkdir -p "$target/classes"
for file in "$target"/aar-files/*.aar; do
  aar="$target/aars/$(basename "$file" .aar)"
  rm -rf "$aar" && mkdir -p "$aar"
  (cd "$aar" && jar xf "$file")
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
  done
  if [ -d "$aar/res" ]; then
    # this aapt cannot read <id name="x"/> in values files
    find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" -S "$app/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
