#!/usr/bin/env bash
# Makes what Maven cannot for an Android app: unpacks the AARs that copy-dependencies left in
# target/aars, makes R for the app and every library with Debian's aapt, and writes the files
# Robolectric reads from the test class path. Called by maven-antrun-plugin (pom.xml).
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}" "${FRAMEWORK_RES:?}" "${ANDROID_ALL_JAR:?}"
cd "$TARGET"

# 1. Unpack each AAR once: main scopes under aar/main, test scope under aar/test.
for scope in compile runtime provided test; do
  [ -d "aars/$scope" ] || continue
  dest=main; [ "$scope" = test ] && dest=test
  for aar in aars/$scope/*.aar; do
    dir="aar/$dest/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # aapt 10 does not read <id name="x"/> in values files.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    fi
  done
done

# 2. A tiny "android" package declaring android:lStar (API 31), which androidx.core reads and the
#    framework-res that aapt links against lacks.
if [ ! -f shim/shim.apk ]; then
  mkdir -p shim/res/values
  cat > shim/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat > shim/res/values/public.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M shim/AndroidManifest.xml -S shim/res -I "$FRAMEWORK_RES" -F shim/shim.apk
fi

# 3. The manifest Robolectric and aapt use: the app's, with tools:node="remove" elements dropped
#    and the <application> children of the test-scope AARs (test activities) merged in.
mkdir -p merged
python3 - "$BASEDIR/src/main/AndroidManifest.xml" merged/AndroidManifest.xml "$APP_PACKAGE" aar/test/*/AndroidManifest.xml <<'PY'
import sys, xml.etree.ElementTree as ET
A = "{http://schemas.android.com/apk/res/android}"
T = "{http://schemas.android.com/tools}"
ET.register_namespace("android", A[1:-1]); ET.register_namespace("tools", T[1:-1])
src, out, pkg, libs = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
root = ET.fromstring(open(src).read().replace("${applicationId}", pkg))
def prune(e):
    for c in list(e):
        if c.get(T + "node") == "remove": e.remove(c)
        else: prune(c)
prune(root)
app = root.find("application")
for lib in libs:
    la = ET.parse(lib).getroot().find("application")
    if la is not None:
        app.extend(c for c in la if c.tag in ("activity", "service", "receiver", "provider"))
ET.ElementTree(root).write(out, encoding="utf-8", xml_declaration=True)
PY

# 4. R for the app and for every library that has resources, and the compiled resources.
res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for dir in aar/main/* aar/test/*; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)
rm -rf gen && mkdir -p gen
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M merged/AndroidManifest.xml -I "$FRAMEWORK_RES" -I shim/shim.apk \
  "${res_args[@]}" -J gen --custom-package "$APP_PACKAGE" --extra-packages "$extra" \
  -F resources.ap_ 2> >(grep -v 'ResourceType W' >&2)
mkdir -p classes
find gen -name R.java > gen/sources.txt
javac -nowarn -encoding UTF-8 --release 17 -d classes @gen/sources.txt

# 5. Robolectric's files on the test class path: where the app's resources are, and android-all
#    from the local Maven repository (no download at test time).
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$TARGET/merged/AndroidManifest.xml
android_custom_package=$APP_PACKAGE
PROPS
printf 'org.robolectric\\:android-all\\:15-robolectric-14663667-2=%s\n' "$ANDROID_ALL_JAR" > test-classes/robolectric-deps.properties
