#!/usr/bin/env bash
# Takes the AndroidX/coil AARs that Maven copied to target/aars into this Maven build (Maven can't put an
# AAR on a classpath): their classes.jar and libs/*.jar are unpacked into target/classes, and their res/
# is packaged by Debian's aapt together with the app's manifest and res into target/resources.apk, the
# resource apk that Robolectric loads (test_config.properties). aapt also writes the libraries' R classes,
# compiled here; the app's R and the two library R classes that src/main/java holds are left out.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1 target=$2
classes=$target/classes work=$target/aar-unpacked gen=$target/generated-r
rm -rf "$work" "$gen"
mkdir -p "$classes" "$work" "$gen" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res") packages=()
for aar in "$target"/aars/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  unzip -q -o "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ -f "$dir/AndroidManifest.xml" ]
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 knows neither <id name=…/> in values files nor the API 31 attribute android:lStar.
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g' || true
    grep -rlZ 'android:lStar' "$dir/res" | xargs -0r sed -i '/android:lStar/d' || true
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -J "$gen" \
  -F "$target/resources.apk" --extra-packages "$extra"
rm -f "$gen/us/dorsalin/app/R.java" "$gen/androidx/lifecycle/runtime/R.java" "$gen/coil/base/R.java"
find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$classes"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=us.dorsalin.app
PROPS
