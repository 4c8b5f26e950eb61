#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to
# target/aar/<scope>/<artifactId>.aar. It
#  1. unzips each AAR; classes.jar (+ libs/*.jar) go into target/classes (test-scope AARs: target/test-classes),
#     which is how javac and surefire get to see them;
#  2. compiles app + library resources with Debian's aapt (aapt1) against the API-29 framework-res.apk into
#     target/app.ap_ (read by Robolectric, see test_config.properties) and generates R.java for the app and
#     for every library package that has resources (--extra-packages).
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=target/generated-sources/r

# Debian tools (installed on first use)
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f "$FRAMEWORK" ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y --no-install-recommends "${need[@]}" ||
    { apt-get update && apt-get install -y --no-install-recommends "${need[@]}"; }
fi

rm -rf "$GEN" && mkdir -p "$GEN" target/classes target/test-classes
res=() pkgs=()
for aar in target/aar/*/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  case "$aar" in target/aar/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  rm -rf "$out"/module-info.class "$out"/META-INF/versions
  [ "$out" = target/classes ] || continue
  if [ -d "$d"/res ]; then
    # aapt1 does not know the <id name="x"/> shorthand (lifecycle >= 2.3, savedstate >= 1.1, activity ...)
    sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    # API-29 framework-res has no android:lStar (API 31; androidx.core >= 1.7): drop it from the styleable
    # (R field re-added below). No-op for core <= 1.6.
    sed -i '/<attr name="android:lStar"\/>/d' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d"/res)
  fi
  if [ -s "$d"/R.txt ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)
    # androidx.cardview.R is hand-written in src/main/java: never generate it
    [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
  fi
done

extra=()
[ ${#pkgs[@]} -eq 0 ] || extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -A src/main/assets \
  -S src/main/res ${res[@]+"${res[@]}"} \
  -J "$GEN" -F target/app.ap_ ${extra[@]+"${extra[@]}"}

# core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar index
{ grep -rl 'int ColorStateListItem_lStar = ' "$GEN" || true; } | xargs -r sed -i \
  's/^\( *public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/'
