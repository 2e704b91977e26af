#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml). Puts the classes of the AARs that
# copy-dependencies wrote under target/aar on the class paths (main AARs into target/classes,
# test-only ones into target/test-classes), then links the app's res/ and assets/ with every
# AAR's res/ through Debian's aapt into target/resources.ap_ (loaded by Robolectric, see
# src/test/resources/com/android/tools/test_config.properties) and writes the libraries' R
# classes to target/generated-sources/r. The app's own R stays src/main/java/.../R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
command -v aapt >/dev/null || { echo "prepare-android: aapt is missing (apt-get install aapt)" >&2; exit 1; }
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_args=()
packages=()
unpack() {  # $1 = aar file, $2 = class output folder
  local name dir
  name=$(basename "$1" .aar)
  dir="$T/aar/x/$name"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids in values only as <item type="id" .../>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}

for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# Framework resources of API 34 (Debian's framework-res.apk is API 29 and cannot link
# appcompat >= 1.4 / core >= 1.7).
mkdir -p "$T/aar/framework"
unzip -q -o "$T/aar/android-all-res.jar" resources.arsc AndroidManifest.xml -d "$T/aar/framework"

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$T/aar/framework" \
  -J "$T/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/com/branebex/entrix/R.java"
