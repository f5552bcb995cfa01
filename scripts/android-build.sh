#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that the dependency plugin
# copied into target/aar (their classes go into target/classes, their res/ to aapt), then links
# the app's, Capacitor's and the libraries' resources with Debian's aapt against framework-res.
# aapt writes R.java for the app and each library package with resources, and target/app.ap_
# (resources and assets) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  rm -rf "$target/classes/META-INF"
  # API 31 attributes do not link against framework-res of API 29.
  rm -rf "$dir/res/values-v31"
  [ -n "$(find "$dir/res" -name '*.xml' 2>/dev/null)" ] || continue
  # Debian's aapt rejects <id name="x"/> in values; the same resource as an item links.
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager's R.java is the app's own source.
  [ "$package" = androidx.viewpager ] || packages="$packages:$package"
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$capacitor/res" "${res_args[@]}" \
  -A src/main/assets -A "$capacitor/assets" --auto-add-overlay --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
