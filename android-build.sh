#!/usr/bin/env bash
# Build step that pom.xml runs before compiling: fetches each artifact of aars.txt alone (AndroidX
# POMs name .jar files that don't exist), unpacks their classes onto the main or test class path
# and makes R for the app and every library with Debian's aapt, then tells Robolectric where
# the manifest and the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/r"
mkdir -p "$t/aar/x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
deps() { grep -v '^#' aars.txt | sed -E 's/^([^: ]+:[^: ]+:[^: ]+)( |$)/\1:jar\2/'; }
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  deps | while IFS=': ' read -r g a v type scope; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$t/aar/pom.xml"
mvn -q -B -f "$t/aar/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$t/aar/all"

res=() pkgs=()
while IFS=': ' read -r g a v type scope; do
  f=$t/aar/all/$a-$v.$type out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  if [ "$type" = jar ]; then unzip -qo "$f" -d "$out"; continue; fi
  x=$t/aar/x/$g.$a
  unzip -qo "$f" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ "$scope" != test ] && [ -d "$x/res" ]; then
    # aapt v1 knows no android:lStar (API 31) and no <id> tag in values.
    sed -i -E '/lStar/d; s#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$x"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$x/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done < <(deps)

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mivivex.scanner3d
CFG
