#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin): stages the app package as the main source root,
# unpacks the AARs that Maven resolved into the class directories, and makes R and the resource
# APK with Debian's aapt from the app's manifest, res and assets plus the libraries'.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/app-src" "$T/aar-x" "$T/lib-res" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/app-src/ru/norreno"
cp -r src/main/java/ru/norreno/chat "$T/app-src/ru/norreno/"
mkdir -p "$T/aar-x" "$T/lib-res" "$T/generated-sources/r" "$T/merged-assets" "$T/classes" \
  "$T/test-classes/com/android/tools"

unpack_jar() { # jar, destination
  unzip -qq -o "$1" -d "$2" -x 'module-info.class' 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
}

RES_ARGS=()
PACKAGES=()
copy_res() { # name, res dir
  local out="$T/lib-res/$1"
  cp -r "$2" "$out"
  find "$out" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])(-.*)?$' \
    -exec rm -rf {} +
  find "$out" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  RES_ARGS+=(-S "$out")
}

for aar in "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$d"
  dest="$T/test-classes"
  if [ -e "$T/aars/main/$name.aar" ]; then dest="$T/classes"; fi
  if [ -f "$d/classes.jar" ]; then unpack_jar "$d/classes.jar" "$dest"; fi
  for lib in "$d"/libs/*.jar; do
    if [ -f "$lib" ]; then unpack_jar "$lib" "$dest"; fi
  done
  if [ "$dest" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    copy_res "$name" "$d/res"
  fi
  if [ "$dest" = "$T/classes" ] && [ -s "$d/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

copy_res capacitor "$CAP/android/capacitor/src/main/res"
PACKAGES+=(com.getcapacitor.android)
cp -r "$CAP/android/capacitor/src/main/assets/." "$T/merged-assets/"
cp -r src/main/assets/. "$T/merged-assets/"

# Debian's framework-res.apk (API 29) knows no foreground service types newer than that, so aapt
# gets a copy of the manifest without them; Robolectric reads the manifest itself.
mkdir -p "$T/aapt-manifest"
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt-manifest/AndroidManifest.xml"
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt-manifest/AndroidManifest.xml" -S src/main/res "${RES_ARGS[@]}" -A "$T/merged-assets" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/merged-assets
android_custom_package=ru.norreno.chat
PROPS
