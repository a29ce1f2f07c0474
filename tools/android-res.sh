#!/bin/bash
# Compile the app's res/ together with the res/ of the unpacked AARs (target/aar/*) with
# Debian's aapt (v1) against Debian's framework-res.apk (API 29), generate R.java for the app
# and every AAR package, and write com/android/tools/test_config.properties for Robolectric.
# Called by Maven (exec-maven-plugin, generate-sources) as: android-res.sh <basedir> <build dir>
set -euo pipefail
base=$1; build=$2
pkg=com.peldafen.passenger
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "android-res.sh: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
gen=$build/generated-sources/r
apk=$build/android/resources.ap_
cfg=$build/generated-test-resources/com/android/tools
# nothing to do when neither the res, the manifest nor the AAR list changed since the last run in this build folder
if [ -f "$apk" ] && [ -f "$cfg/test_config.properties" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/pom.xml" -newer "$apk" | head -1)" ]; then
  echo "android-res.sh: resources unchanged"
  exit 0
fi
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")" "$cfg"

# unzip each AAR (copied to target/aar-files by maven-dependency-plugin) into target/aar/<name>
rm -rf "$build/aar"; mkdir -p "$build/aar"
for f in "$build"/aar-files/*.aar; do
  unzip -q -o "$f" -d "$build/aar/$(basename "$f" .aar)"
done

S=(); P=()
for d in "$build"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fix-ups for AAR res written for aapt2 (all idempotent):
    #  <id name="x"/> -> <item type="id" name="x"/>;  format= on android: attrs in declare-styleable
    #  (aapt v1 takes that as a re-definition);  forward @id/ refs in layouts -> @+id/
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    S+=(-S "$d/res")
  fi
  p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && P+=("$p")
done
# the code also names these R classes; aapt gives them the same ids
P+=(com.peldafen.passenger.vanTeeffelen com.stripe.android)
extra=$(IFS=:; echo "${P[*]}")

set -x
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${S[@]}" \
  -I "$framework" \
  -J "$gen" --custom-package "$pkg" --extra-packages "$extra" \
  -F "$apk"
set +x

cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=$pkg
PROPS
echo "android-res.sh: R.java for $pkg + ${#P[@]} AAR packages, $(( ${#S[@]} / 2 )) AAR res dirs -> $apk"

# The AARs' classes: unzip every classes.jar into target/classes (the output directory is on the
# compile class path of javac and kotlinc and on surefire's test class path). META-INF is kept:
# kotlinc needs the libraries' META-INF/*.kotlin_module files to find top-level functions.
classes=$build/classes; mkdir -p "$classes"
for j in "$build"/aar/*/classes.jar; do
  unzip -qq -o "$j" -d "$classes"
done
rm -f "$classes/META-INF/MANIFEST.MF"
echo "android-res.sh: unzipped $(ls "$build"/aar/*/classes.jar | wc -l) AAR classes.jar into $classes"
