#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path (target/classes, target/test-classes), makes
# their R classes and ours with Debian's aapt2, and writes the resource apk Robolectric reads.
# Usage: aar.sh <src/main> <target>
set -euo pipefail
main=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
compiled=$target/aapt2 gen=$target/generated-sources/r
mkdir -p "$compiled" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# Each AAR is unpacked once into a folder of its own name, its classes put beside ours and its
# resources compiled; a test-only AAR's classes go beside the tests'.
for file in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  aar=${file%.aar} name=$(basename "${file%.aar}")
  [ -d "$aar" ] && continue
  mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  if [[ $aar == "$target/aars/"* ]]; then
    [ ! -f "$aar/classes.jar" ] || (cd "$target/classes" && jar xf "$aar/classes.jar")
    [ -z "$(ls -A "$aar/res" 2>/dev/null)" ] || aapt2 compile --dir "$aar/res" -o "$compiled/$name.zip"
  elif [ ! -d "$target/aars/$name" ] && [ -f "$aar/classes.jar" ]; then
    (cd "$target/test-classes" && jar xf "$aar/classes.jar")
  fi
done

packages=() overlays=()
for aar in "$target"/aars/*/; do
  [ ! -f "$compiled/$(basename "$aar").zip" ] || overlays+=(-R "$compiled/$(basename "$aar").zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done

aapt2 compile --dir "$main/res" -o "$compiled/main.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -I "$framework" --manifest "$main/AndroidManifest.xml" --auto-add-overlay \
  "${overlays[@]}" -R "$compiled/main.zip" -A "$main/assets" \
  --java "$gen" --extra-packages "$extra" -o "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.almevia.android.ads
PROPS
