#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that the dependency plugin copied,
# puts their classes on the class paths, and makes R and resources.ap_ with Debian's aapt.
set -euo pipefail
T=target
G=$T/generated-android
rm -rf "$G"; mkdir -p "$G/r" "$T/classes" "$T/test-classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for a in "$T/aar/$kind"/*.aar; do
    d=$G/aar/$kind/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ $kind = main ] && [ -d "$d/res" ] || continue
    # Debian's aapt (v1) reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
# The app's manifest, with the test activity of ui-test-manifest, which is not merged otherwise.
extra=$(sed -n '/<application/,/<\/application>/p' "$G"/aar/test/*ui-test-manifest*/AndroidManifest.xml | sed '1d;$d')
python3 - "$G/AndroidManifest.xml" "$extra" <<'PY'
import sys
m = open("src/main/AndroidManifest.xml").read()
open(sys.argv[1], "w").write(m.replace("</application>", sys.argv[2] + "\n    </application>"))
PY
aapt package -f -m --auto-add-overlay -J "$G/r" -F "$G/resources.ap_" -M "$G/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
find "$G/r" -name R.java -exec sed -i \
  's#\(public static final int ColorStateListItem_lStar=[0-9]*;\)#\1 public static final int ColorStateListItem_android_lStar=styleable.ColorStateListItem_lStar;#' {} +
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$G/r" -name R.java)
echo "android_resource_apk=$(pwd)/$G/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
