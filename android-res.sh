#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes in target/classes, and has Debian's aapt compile src/main/res with
# each AAR's res/ into R (target/generated-sources/r) and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=(-S ../src/main/res) pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
  for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$lib" ]; then (cd classes && jar xf "../$lib"); fi
  done
  if [ -s "$dir/R.txt" ]; then
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ "$pkg" != androidx.cardview ]; then pkgs+=("$pkg"); fi
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
