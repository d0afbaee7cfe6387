#!/usr/bin/env bash
# The resource step of the Android build, which Maven has no plugin for here:
# - each AAR's classes (classes.jar, libs/*.jar) go into target/classes, where javac and the tests find them;
# - Debian's aapt links src/main/res with the AARs' res/ folders against Debian's framework-res.apk
#   into target/app.ap_ (read by Robolectric, see src/test/resources/com/android/tools/test_config.properties)
#   and writes R.java for the app (in.speedvpn.my) and for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r"

res_args=() packages=()
for file in "$target"/aar/*.aar; do
  aar="${file%.aar}/"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"

  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res_args+=(-S "$aar"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
# API 29's aapt knows no foreground service types of API 34: it links the manifest without them
# (Robolectric reads src/main/AndroidManifest.xml itself).
grep -v 'android:foregroundServiceType=' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
