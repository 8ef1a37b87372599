#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (main) and target/aar-test (all), puts their
# classes on the class paths, and compiles the app's resources with theirs by Debian's aapt into
# R.java and a resource apk, which Robolectric reads through test_config.properties.
set -euo pipefail
t=target gen=target/generated-sources/r
rm -rf $t/aar-x $gen
mkdir -p $gen $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for f in $t/aar-test/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar-x/$n
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  out=$t/test-classes
  if [ -e "$t/aar/$n.aar" ]; then
    out=$t/classes
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="x"/>.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
done
aapt package -f -m -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.caltalio.fakeLocation
PROPS
