#!/usr/bin/env bash
# Build step that Maven runs (antrun, generate-sources) from the project's root: unpacks the AARs
# that dependency:copy-dependencies put in target/aar/{main,test}, extracts their classes into
# target/classes (app) or target/test-aar-classes (tests only; surefire adds it to the class path), and runs aapt over the app's and the
# libraries' resources, which writes R.java for each package and target/resources.ap_.
set -euo pipefail
root=$(pwd)
for scope in main test; do
  out=$root/target/$([ $scope = main ] && echo classes || echo test-aar-classes)
  mkdir -p "$out"
  for aar in "$root"/target/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$out" && jar xf "$jar" && rm -rf META-INF)
    done
  done
done

res=() packages=()
for dir in "$root"/target/aar/main/*/; do
  [ -d "$dir/res" ] || continue
  # aapt 1 does not know aapt2's <id name="x"/>
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/aapt -F target/resources.ap_
