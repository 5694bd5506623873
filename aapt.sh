#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into
# target/aar, puts their classes on the class path, and runs Debian's aapt over the app's res
# and the AARs' res. R classes go to $2, the linked resources to target/resources.ap_.
set -euo pipefail
target=$1 out=$2 root=$(cd "$(dirname "$0")" && pwd)
res=() pkgs=()
for scope in main test; do
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/"$scope"/*/*.aar; do
    [ -f "$aar" ] || continue
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt v1 rejects <id name="x"/>; it takes <item type="id" name="x"/>.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf "$out"; mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
# The committed R classes keep their numbers (res/values/public.xml pins them): drop aapt's copies.
(cd "$out" && find . -name R.java | while read -r r; do [ -f "$root/src/main/java/$r" ] && rm "$r"; done) || true
