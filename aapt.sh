#!/bin/sh
# Run by mvn (exec-maven-plugin, generate-sources, cwd = project dir) after maven-dependency-plugin
# copied every AAR (compile + test scope) to target/aars. For each AAR: unpack it, put its
# classes.jar on the class path (target/classes), collect its res dir and manifest package. Then
# aapt writes R.java for the app and for every library package, and target/resources.ap_; last,
# the test_config.properties through which Robolectric finds the manifest and resource apk.
set -eu
P=$PWD T=target res="" pkgs=""
pkg() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1"; }
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "$P/$aar")
  (cd $T/classes && jar xf "$P/$d/classes.jar")
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(pkg "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$P/$T/resources.ap_
android_merged_assets=$P/src/main/assets
android_custom_package=$(pkg src/main/AndroidManifest.xml)
EOP
