#!/usr/bin/env bash
# Run by the pom in generate-sources. Unpacks the AARs that Maven copied to target/aar: their classes
# (and libs/*.jar) go to target/aar-classes, their res/ to aapt, which makes R for the app and for each
# library package, and packs target/app.ap_ (binary manifest, resources, assets) for Robolectric.
set -euo pipefail
t=target
rm -rf "$t/aar-classes" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/aar-classes" -x 'META-INF/*'
  done
  # androidx.core's res repeat support-compat's with other attr formats, which aapt refuses
  [ -d "$d/res" ] && [[ $d != */androidx.core.* ]] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"
