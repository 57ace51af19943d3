#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <target>/aar-files: its res/ and manifest into
# <target>/aars/<name>, and each one's classes.jar (and libs/*.jar) into a fresh <target>/classes,
# so they are on every class path. Then Debian's aapt compiles src/main/res with the AARs' res/ against
# framework-res.apk and writes R for the app, for com.zentetix.miacore and for every AAR package,
# and the resource package <target>/resources.ap_ that Robolectric loads.
# usage: prepare.sh <target dir>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars gen=$target/generated-sources/r classes=$target/classes
# The output folder is laid anew each build: R's ids are inlined into the classes compiled against
# it, so nothing compiled against an older R may stay.
rm -rf "$classes"
mkdir -p "$aars" "$gen" "$classes"
for f in "$target"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$classes" 2>/dev/null || [ $? = 11 ]; fi
  done
done
args=() pkgs=com.zentetix.miacore
for d in "$aars"/*/; do
  # androidx 1.0.0 (brought by play services) repeats the support library's resources: its R comes from theirs
  case $(basename "$d") in androidx.*) ;; *)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi;;
  esac
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
  fi
done
assets=()
if [ -d "$root/src/main/assets" ]; then assets=(-A "$root/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" "${assets[@]}" --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
