#!/bin/bash
# Puts the AARs that Maven copied to target/aar on the class path (their classes.jar unpacked into
# target/classes, test-only ones into target/test-classes) and makes R and target/resources.ap_
# with aapt over the app's and the libraries' resources.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/aar/ids/values $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  out=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$dir"/res/*-v3[1-9]*
    # aapt 1 reads neither <id name=".."/> nor format= on android: attributes in a styleable
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's|<id name="([^"]+)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|(<attr name="android:[^"]+") format="[^"]+"|\1|g' \
      -e 's|<attr format="[^"]+" (name="android:[^"]+")|<attr \1|g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Layouts of the libraries refer to ids that are declared further on: declare every @+id first
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $T/aar/x/*/res | sed 's|@+id/||' | sort -u |
    sed 's|.*|  <item type="id" name="&"/>|'
  echo '</resources>'
} > $T/aar/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -S $T/aar/ids \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
