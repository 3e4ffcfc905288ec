#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aars: their classes (classes.jar and
# libs/*.jar) into $1/classes, their resources into $1/aar-res/<name>/res (with two fixes for Debian's
# aapt), and the list of their packages into $1/aar-packages.txt.
set -euo pipefail
target=$1
rm -rf "$target/classes" "$target/aar-res" "$target/unpacked"
mkdir -p "$target/classes" "$target/aar-res" "$target/unpacked"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work="$target/unpacked/$name"
  mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  for jar in "$work/classes.jar" "$work"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
      'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*/module-info.class' -d "$target/classes" > /dev/null
    # Keep every library's Kotlin module file under its own name.
    mkdir -p "$work/km"
    unzip -qq -o "$jar" "META-INF/*.kotlin_module" -d "$work/km" 2>/dev/null || true
    for km in "$work"/km/META-INF/*.kotlin_module; do
      [ -f "$km" ] || continue
      mkdir -p "$target/classes/META-INF"
      cp "$km" "$target/classes/META-INF/${name}-$(basename "$km")"
    done
    rm -rf "$work/km"
  done
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    mkdir -p "$target/aar-res/$name"
    cp -r "$work/res" "$target/aar-res/$name/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && echo "$pkg" >> "$target/aar-packages.txt"
  fi
done
# Debian's aapt compiles against API 29: resource variants for API 30 and later are left out, except
# layouts (Glance draws widgets from its layout-v31 and -v33 ones, which use API 29 attributes only).
find "$target/aar-res" -maxdepth 3 -type d -regex '.*/res/[^/]*-v[3-9][0-9][^/]*' ! -name 'layout-*' -prune -exec rm -rf {} +
# Debian's aapt (API 29) knows neither <id name=.../> in values nor android:lStar.
find "$target/aar-res" -name '*.xml' -path '*/values*' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
find "$target/aar-res" -name '*.xml' -print0 | xargs -0 -r sed -i -E '/android:lStar/d; s# android:lStar="[^"]*"##g'
sort -u -o "$target/aar-packages.txt" "$target/aar-packages.txt"
