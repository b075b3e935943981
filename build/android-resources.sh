#!/usr/bin/env bash
# Links the app's resources with the AAR libraries' resources through Debian's aapt and puts the
# AARs' classes on the class paths (Maven has no AAR support of its own).
#   $1 = target directory, $2 = framework-res.apk
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
exploded="$target/aars-exploded"
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

explode() { # aar, classes dir
  local aar="$1" dest="$2" dir="$exploded/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  return 0
}

res_args=()
for aar in "$target"/aars/*.aar; do
  explode "$aar" "$target/classes"
  dir="$exploded/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] && continue
  explode "$aar" "$target/test-classes"
done

packages=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.recyclerview:androidx.swiperefreshlayout:androidx.transition:androidx.viewpager2:com.google.android.gms.common:com.google.android.material:com.mobeta.android.dslv

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
