#!/bin/bash
# Android build step for Maven (called by exec-maven-plugin in generate-sources).
#  1. explodes the AARs that maven-dependency-plugin copied to $T/aar/main and $T/aar/test
#  2. unzips their classes.jar (and libs/*.jar) into target/classes (main) / target/test-classes (test)
#  3. copies their res/ with three aapt2-only constructs rewritten for aapt v1
#  4. runs aapt v1: R.java for the app and every library package, and the resource apk
#  5. writes com/android/tools/test_config.properties for Robolectric
# usage: android-prepare.sh <basedir> <build-dir> <framework-res.apk>
set -euo pipefail
BASE=$1; T=$2; FW=$3
MAN=$BASE/src/main/AndroidManifest.xml
APPRES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
EX=$T/aar/exploded; LRES=$T/aar/res; GEN=$T/generated-sources/r; APK=$T/resources.ap_
mkdir -p "$EX" "$LRES" "$GEN" "$T/classes" "$T/test-classes"

explode() {  # $1 = .aar file -> $EX/<name>/
  local n d; n=$(basename "$1" .aar); d=$EX/$n
  [ -f "$d/.done" ] && return 0
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  touch "$d/.done"
}
unjar_all() {  # $1 = list file of aar names, $2 = class output dir; (re)extract only if the set changed
  local list=$1 out=$2 stamp=$2/.aar-classes.list
  if [ -f "$stamp" ] && cmp -s "$list" "$stamp"; then return 0; fi
  find "$out" -mindepth 1 -delete   # AAR set changed (or first run): start from an empty class dir
  while read -r n; do
    [ -f "$EX/$n/classes.jar" ] && unzip -q -o "$EX/$n/classes.jar" -d "$out"
    for j in "$EX/$n"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  done < "$list"
  cp "$list" "$stamp"
}

update() { cmp -s "$1.new" "$1" && rm "$1.new" || mv "$1.new" "$1"; }  # keep mtime when unchanged
for s in main test; do
  for f in "$T/aar/$s"/*.aar; do [ -f "$f" ] || continue; explode "$f"; basename "$f" .aar; done > "$T/aar/$s.list.new"
  update "$T/aar/$s.list"
done
unjar_all "$T/aar/main.list" "$T/classes"
unjar_all "$T/aar/test.list" "$T/test-classes"

# library resources, fixed up for aapt v1:
#  <id name="x"/>                       -> <item type="id" name="x"/>      (lifecycle, savedstate)
#  <attr name="android:x" format="..."/> -> <attr name="android:x"/>        (constraintlayout: "already defined")
#  "@id/x" in layouts/xml               -> "@+id/x"                         (material: forward references)
RES_ARGS=(-S "$APPRES")
while read -r n; do
  d=$EX/$n
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  if [ ! -f "$LRES/.$n.done" ]; then
    rm -rf "$LRES/$n"; cp -r "$d/res" "$LRES/$n"
    find "$LRES/$n" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$LRES/$n" -name '*.xml' -not -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    touch "$LRES/.$n.done"
  fi
  RES_ARGS+=(-S "$LRES/$n")
done < "$T/aar/main.list"

# R classes: one per package whose R the library classes reference (library R classes are not
# shipped in AARs; aapt --extra-packages writes each with the app's ids), plus any x.y.R that
# the app's own sources name.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAN" | head -1)
if [ ! -f "$T/aar/rpkgs.lib" ] || ! cmp -s "$T/aar/main.list" "$T/aar/rpkgs.for"; then
  while read -r n; do
    [ -f "$EX/$n/classes.jar" ] && { unzip -p "$EX/$n/classes.jar" '*.class' 2>/dev/null || true; } | { grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' || true; }
  done < "$T/aar/main.list" | sed 's#/R\$.*##; s#/#.#g' | sort -u > "$T/aar/rpkgs.lib"
  cp "$T/aar/main.list" "$T/aar/rpkgs.for"
fi
{ cat "$T/aar/rpkgs.lib"
  [ -d "$BASE/src/main/java" ] && { grep -rhoE '\b[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+\.R\b' --include='*.java' --include='*.kt' "$BASE/src/main/java" || true; } | sed 's#\.R$##'
  # packages whose files name R without importing one (the app's library modules)
  [ -d "$BASE/src/main/java" ] && { grep -rLE '^import [a-z0-9_.]+\.R;?\s*$' --include='*.java' --include='*.kt' "$BASE/src/main/java" | xargs grep -lE '(^|[^.A-Za-z0-9_])R\.[a-z]+\.' | xargs sed -n 's/^package \([a-z0-9_.]*\).*/\1/p' || true; }
} | sort -u | { grep -vxF -e android -e "$APP_PKG" || true; } > "$T/aar/rpkgs.txt.new"
update "$T/aar/rpkgs.txt"
PKGS=(); while read -r p; do PKGS+=("$p"); done < "$T/aar/rpkgs.txt"

EXTRA_ARGS=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA_ARGS=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
ASSET_ARGS=(); [ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
# aapt only when an input is newer than the last resource apk (so javac sees unchanged R.java)
if [ ! -f "$APK" ] || [ -n "$(find "$MAN" "$APPRES" "${ASSET_ARGS[@]:1}" "$T/aar/main.list" "$T/aar/rpkgs.txt" -newer "$APK" -print -quit)" ]; then
  rm -rf "$GEN"; mkdir -p "$GEN"
  aapt package -f -m --auto-add-overlay \
    -M "$MAN" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
    -I "$FW" -J "$GEN" -F "$APK" "${EXTRA_ARGS[@]}"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$MAN
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOP
echo "android-prepare: $(wc -l < "$T/aar/main.list") AARs (+$(wc -l < "$T/aar/test.list") test), ${#PKGS[@]} R packages, $APK"
