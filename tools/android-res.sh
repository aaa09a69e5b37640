#!/bin/bash
# Links the app's resources with those of the AARs (unpacked by the pom into target/aar-unpacked)
# using Debian's aapt against the API 29 framework-res.apk. Writes:
#   target/generated-sources/r/**/R.java   R for the app, com.evsatro.cloudikefiles and each library package
#   target/resources.ap_                    the resource apk that Robolectric loads
#   target/test-classes/com/android/tools/test_config.properties   where Robolectric finds both
set -euo pipefail
cd "$(dirname "$0")/.."
APP_PACKAGE=com.telkomsigma.mobilecloudbisnis
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
PREP=$T/res-prep
rm -rf "$PREP" "$T/generated-sources/r"
mkdir -p "$PREP/lib" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

if [ ! -s "$T/framework-attrs.txt" ]; then
  aapt dump resources "$FRAMEWORK" | sed -n 's/.* android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > "$T/framework-attrs.txt"
fi

cp -r src/main/res "$PREP/app"
# aapt v1 knows no navigation resource type: the graphs go in as xml resources (NavInflater reads any
# XML resource), and R gets a navigation class with the same ids (added after linking, below).
nav_names=()
if [ -d "$PREP/app/navigation" ]; then
  mkdir -p "$PREP/app/xml"
  for f in "$PREP/app/navigation"/*.xml; do nav_names+=("$(basename "$f" .xml)"); mv "$f" "$PREP/app/xml/"; done
  rmdir "$PREP/app/navigation"
  grep -rl '@navigation/' "$PREP/app" | xargs -r sed -i 's#@navigation/#@xml/#g'
fi
packages=(com.evsatro.cloudikefiles)
libs=()
for aar in "$T"/aar-unpacked/*/; do
  name=$(basename "$aar")
  [ -d "$aar/res" ] || [ -s "$aar/R.txt" ] || continue
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" "$PREP/lib/$name"
    libs+=("$PREP/lib/$name")
  fi
  if [ -s "$aar/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

java tools/ResPrep.java "$T/framework-attrs.txt" src/main/AndroidManifest.xml "$PREP/AndroidManifest.xml" \
  "$PREP/app" "${libs[@]}"

res_args=(-S "$PREP/app")
for l in "${libs[@]}"; do res_args+=(-S "$l"); done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd:)

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$PREP/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" "${asset_args[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_" >"$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }

if [ ${#nav_names[@]} -gt 0 ]; then
  for r in "$T/generated-sources/r/${APP_PACKAGE//.//}/R.java" "$T/generated-sources/r/com/evsatro/cloudikefiles/R.java"; do
    block="    public static final class navigation {"
    for n in "${nav_names[@]}"; do
      v=$(grep -o "public static final int $n=0x[0-9a-f]*" "$r" | head -1 | sed 's/.*=//')
      block="$block"$'\n'"        public static final int $n=$v;"
    done
    sed -i '$d' "$r"
    printf '%s\n    }\n}\n' "$block" >> "$r"
  done
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
