#!/usr/bin/env bash
# Run by Maven (generate-sources): does the Android build steps that Maven lacks.
# Unpacks the AARs that maven-dependency-plugin copied to target/aars onto the class paths, compiles the
# manifest and res/ (the app's, then each AAR's as an overlay) with Debian's aapt into target/resources.ap_,
# writes the R classes that the libraries read, and points Robolectric at the compiled resources.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
full=th.or.prirelor.where.resources   # aapt's full R; th.or.prirelor.where.R is src/main/java's own
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
overlays=() packages=()
for aar in "$t"/aars/*/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes; [[ $aar == */test/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # What aapt1 against framework-res 29 can't read: resources of API 30 and later, forward @id references,
  # <id> tags, and formats given again for the platform's attributes.
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  overlays+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/gen" --custom-package $full
# Each library's R: its nested classes extend the full R's, whose static fields they then resolve to.
r=$t/gen/${full//.//}/R.java
sed -i 's/public static final class/public static class/' "$r"
types=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$r")
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
  mkdir -p "$t/gen/${p//.//}"
  { echo "package $p; public final class R {"
    for c in $types; do echo "public static class $c extends $full.R.$c {}"; done
    echo "}"; } > "$t/gen/${p//.//}/R.java"
done
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
