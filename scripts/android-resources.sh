#!/usr/bin/env bash
# Unpacks the AAR dependencies into the class output and makes the R classes and the resource
# table with aapt, then tells Robolectric where the manifest and the resources are.
# Arguments: build directory, app package, extra R packages (colon separated).
set -euo pipefail
target=$1; package=$2; extra=$3
base=$(cd "$(dirname "$0")/.." && pwd)
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$gen"
res_args=(-S "$base/src/main/res")
packages=$extra
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 11 when a jar has no META-INF to leave out
      [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null || [ $? -eq 11 ]
    done
  fi
  aar_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$aar_package" ] && packages=$packages:$aar_package
  # androidx.core's resources clash with the support library's: its R comes from the merged table.
  case "$name" in androidx.core.core-1.0.0) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --custom-package "$package" --extra-packages "$packages"
# The app's own R holds constant ids, as an app module's does (its code switches on them).
sed -i 's/public static int/public static final int/' "$gen/${package//.//}/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
