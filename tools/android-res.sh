#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the target folder. Unpacks the AARs that
# maven-dependency-plugin copied to target/aars/{main,test}: their classes into target/classes or
# target/test-classes, their resources into a copy that Debian's aapt 1 can read. Then aapt makes
# the R classes (target/generated-sources/r) and the resources apk that Robolectric loads
# (target/resources.apk).
set -euo pipefail
target=$1
base=$(dirname "$target")
aar=$target/aar
mkdir -p "$aar" "$target/classes" "$target/test-classes"

unpack() { # $1 aar file, $2 folder
  mkdir -p "$2"
  unzip -o -qq "$1" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$2" || [ $? -eq 11 ]
}

for f in "$target"/aars/main/*.aar; do
  d=$aar/main/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  unpack "$f" "$d"
  [ -f "$d/classes.jar" ] && unzip -o -qq "$d/classes.jar" -d "$target/classes"
done
for f in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$f")" ] && continue
  d=$aar/test/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  unpack "$f" "$d"
  [ -f "$d/classes.jar" ] && unzip -o -qq "$d/classes.jar" -d "$target/test-classes"
done

# aapt 1 (API 29) reads no <id name="x"/> tag, no API 31 attribute and no android:lStar.
res=$target/aar-res
rm -rf "$res"
args=()
packages=()
for d in "$aar"/main/*/; do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$pkg" in
    ""|androidx.lifecycle.runtime|androidx.loader|androidx.legacy.coreutils) ;;
    *) packages+=("$pkg") ;;
  esac
  [ -d "$d/res" ] || continue
  for r in "$d"/res/*/; do
    q=$(basename "$r")
    [[ $q =~ -v(3[0-9]|[4-9][0-9])($|-) ]] && continue
    mkdir -p "$res/$name/$q"
    cp -r "$r". "$res/$name/$q/"
  done
  find "$res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  args+=(-S "$res/$name")
done
packages+=(app.altatra.designsystem)

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${args[@]}" $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.apk" --extra-packages "$extra"
