#!/usr/bin/env bash
# Unpacks the AAR dependencies into the class output and links all resources with Debian's aapt:
# R.java for the app and every library package, and the resource apk Robolectric loads.
set -euo pipefail
target=$1; framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars; rm -rf "$aars"; mkdir -p "$aars" "$target/classes" "$target/generated-sources/r"
# stubs/res: resources of the stand-in libraries (their packages follow)
res_args=(-S "$root/src/main/res" -S "$root/stubs/res")
packages=(com.flutterwave.raveandroid)
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
  dir=$aars/$(basename "$aar" .aar); mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  # libraries built on the old support library call its classes under their AndroidX names
  if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac 'android/support/')" != 0 ] \
      && [ "$(unzip -l "$dir/classes.jar" | grep -c ' android/support/')" = 0 ]; then
    java -cp "$target/remap-tool/*" org.pantsbuild.jarjar.Main process "$root/scripts/support-to-androidx.rules" \
      "$dir/classes.jar" "$dir/remapped.jar" && mv "$dir/remapped.jar" "$dir/classes.jar"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt 1 takes <id name=".."/> in values only as <item type="id" name=".."/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors ${extra:+--extra-packages "$extra"} \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
