#!/usr/bin/env bash
# Unpacks each AAR copied to $1/aar: its classes (and libs/*.jar) go into $1/classes, its res/ (what links against
# the framework's API 29, in forms that aapt reads) into $1/res/<group.artifact>, and the package name of each
# library with resources is listed in $1/res-packages.txt.
set -e
target=$1
rm -rf "$target/res" "$target/res-packages.txt"
mkdir -p "$target/classes" "$target/res"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name.x"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    mkdir -p "$target/res/$name"
    for sub in "$dir"/res/*/; do
      # resources qualified for API levels above the framework's (29) can't link against it and are left out
      level=$(basename "$sub" | grep -o -- '-v[0-9]*' | tr -dc 0-9)
      [ -n "$level" ] && [ "$level" -gt 29 ] && continue
      cp -r "$sub" "$target/res/$name/"
    done
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/res-packages.txt"
  fi
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"
# library values in forms that aapt reads
perl "$(dirname "$0")/../fix-lib-res.pl" "$target/res"
