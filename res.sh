#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that target/aar holds onto the class path,
# links their resources and the app's with Debian's aapt2, compiles every R class and writes
# Robolectric's test_config.properties.
set -euo pipefail
T=target
rm -rf $T/flat $T/r && mkdir -p $T/flat $T/r $T/classes/com/android/tools $T/test-classes
flats=() packages=de.ixnorio.taosmodule
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  out=$T/classes
  [[ $name == monitor-* ]] && out=$T/test-classes   # androidx.test's, for the tests only
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    flats+=(-R $T/flat/$name.zip)
  fi
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${flats[@]}" -R $T/flat/app.zip -A src/main/assets -o $T/app.apk \
  --java $T/r --extra-packages $packages
javac -nowarn -d $T/classes $(find $T/r -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.ixnorio.letyourmobilespeak
EOF
