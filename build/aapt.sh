#!/bin/sh
# Links src/main/res with the AARs' res: R classes for the app, com.lanvino.voip, com.lanvino.common
# and each AAR's package into $3, and the resource package Robolectric reads into $4.
# Usage: aapt.sh <project root> <aar-x folder> <R output folder> <.ap_ output>
set -e
root=$1; aars=$2; gen=$3; out=$4
pkgs=com.lanvino.voip:com.lanvino.common
libs=
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  # AndroidX (taken for play-services' classes) repeats the support library's resources
  case "$d" in */androidx.*) continue;; esac
  libs="$libs -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs="$pkgs:$p"
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$pkgs" -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" $libs -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out"
# the project keeps its own com.lanvino.voip.Manifest (the permission it declares)
rm -f "$gen/com/lanvino/voip/Manifest.java"
