#!/bin/bash
# Prepares Android resources for the Maven build (run at generate-sources).
#   prepare-res.sh BUILD_DIR            unpack the AARs copied to BUILD_DIR/aar, put their classes in
#                                       BUILD_DIR/classes, compile resources into BUILD_DIR/resources.ap_
#                                       and R into BUILD_DIR/generated-sources/r, write Robolectric's
#                                       test_config.properties
#   prepare-res.sh BUILD_DIR OUT_DIR    only compile resources against BUILD_DIR's unpacked AARs,
#                                       into OUT_DIR/r and OUT_DIR/resources.ap_
set -euo pipefail

ROOT="$(cd "$(dirname "$0")/.." && pwd)"
BUILD="$(mkdir -p "$1" && cd "$1" && pwd)"
OUT="${2:-}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$ROOT/src/main/AndroidManifest.xml"
PACKAGE=com.brimenex.mctstracker

command -v aapt >/dev/null || { echo "prepare-res: aapt not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "prepare-res: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

RES_ARGS=()
PACKAGES=()
for aar in "$BUILD"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name="$(basename "$aar" .aar)"
  dir="$BUILD/aar-unpacked/$name"
  if [ -z "$OUT" ] && [ ! -f "$dir/.done" -o "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" "$BUILD/aar-res/$name"
    mkdir -p "$dir" "$BUILD/classes"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$BUILD/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      mkdir -p "$BUILD/aar-res"
      cp -r "$dir/res" "$BUILD/aar-res/$name"
      # old aapt rejects the short <id name="x"/> form
      find "$BUILD/aar-res/$name" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -f "$dir/.done" ] || { echo "prepare-res: $name not unpacked in $BUILD" >&2; exit 1; }
  if [ -d "$BUILD/aar-res/$name" ]; then
    RES_ARGS+=(-S "$BUILD/aar-res/$name")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

if [ -n "$OUT" ]; then
  RDIR="$OUT/r"; APK="$OUT/resources.ap_"
else
  RDIR="$BUILD/generated-sources/r"; APK="$BUILD/resources.ap_"
fi
mkdir -p "$RDIR"

INPUTS=("$MANIFEST" "$ROOT/src/main/res")
ASSET_ARGS=()
if [ -d "$ROOT/src/main/assets" ]; then
  ASSET_ARGS=(-A "$ROOT/src/main/assets")
  INPUTS+=("$ROOT/src/main/assets")
fi
R_JAVA="$RDIR/${PACKAGE//.//}/R.java"
if [ -f "$APK" ] && [ -f "$R_JAVA" ] && [ -z "$(find "${INPUTS[@]}" "$BUILD/aar-res" -newer "$APK" -print -quit 2>/dev/null)" ] \
   && [ "$(find "${INPUTS[@]}" | wc -l)" = "$(cat "$APK.inputs" 2>/dev/null)" ]; then
  echo "prepare-res: resources up to date"
else
  rm -f "$APK"
  IFS=:; EXTRA="${PACKAGES[*]}"; unset IFS
  if ! aapt package -f -m --auto-add-overlay -J "$RDIR" -M "$MANIFEST" -S "$ROOT/src/main/res" "${RES_ARGS[@]}" \
       -I "$FRAMEWORK" --extra-packages "$EXTRA" "${ASSET_ARGS[@]}" -F "$APK"; then
    rm -f "$APK"
    echo "prepare-res: aapt failed" >&2
    exit 1
  fi
  find "${INPUTS[@]}" | wc -l > "$APK.inputs"
fi

if [ -z "$OUT" ]; then
  mkdir -p "$BUILD/classes/com/android/tools"
  cat > "$BUILD/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_merged_assets=$ROOT/src/main/assets
android_custom_package=$PACKAGE
PROPS
fi
