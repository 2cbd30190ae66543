#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the copied AARs' classes on the class path and links their
# resources with the app's into target/resources.apk for Robolectric (see shared/BUILD.md).
set -euo pipefail
t=target
rm -rf $t/aar-x $t/res-compiled $t/generated-sources/r
mkdir -p $t/aar-x $t/res-compiled $t/generated-sources/r $t/assets $t/classes $t/test-classes/com/android/tools
links=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar) dir=$t/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    if [ -d "$dir/res" ]; then
      aapt2 compile --dir "$dir/res" -o $t/res-compiled/$name.zip
      links+=(-R $t/res-compiled/$name.zip)
    fi
    [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
aapt2 compile --dir src/main/res -o $t/res-compiled/app.zip
aapt2 link -I $t/aars/test/android-all-14-robolectric-10818077.jar --manifest src/main/AndroidManifest.xml \
  -o $t/resources.apk --auto-add-overlay "${links[@]}" -R $t/res-compiled/app.zip \
  --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 | grep -v 'Unknown chunk type' || true
[ -f $t/resources.apk ]
# The app's own R is the committed R.java.
rm -rf $t/generated-sources/r/com/quaderia
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_merged_assets=$PWD/$t/assets
android_custom_package=com.quaderia.esp32flasher
PROPS
