#!/usr/bin/env bash
# Build step (Maven's generate-sources): puts each AAR's classes on the class paths, then one aapt run
# makes the resources apk that Robolectric loads and the R classes of the AAR packages.
# The app's own R is the first commit's src/main/java/com/zenbelix/crediapp/R.java; res/values/public.xml
# pins its ids, so aapt's copy of it is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
rm -rf "$t/aar-x" "$gen"
mkdir -p "$t/aar-x" "$gen" "$t/classes" "$t/test-classes"
res=()
pkgs=()
for scope in compile runtime provided test; do
  [ -d "$t/aars/$scope" ] || continue
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -d "$x/res" ]; then
      # aapt1 reads neither <id name="..."/> nor android:lStar (API 31; the framework file is API 29).
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$gen" --extra-packages "$extra" -F "$t/crediapp.ap_"
rm -f "$gen/com/zenbelix/crediapp/R.java"
# Put android:lStar (0x01010647) back into ColorStateListItem; the indices after it move up by one.
python3 - "$gen" <<'PY'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).rglob('R.java'):
    s = f.read_text()
    m = re.search(r'(int\[\] ColorStateListItem\s*=\s*\{)([^}]*)\}', s)
    if not m:
        continue
    ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    pos = sum(1 for v in ids if v < 0x01010647)
    ids.insert(pos, 0x01010647)
    s = s[:m.start()] + m.group(1) + ', '.join('0x%08x' % v for v in ids) + '}' + s[m.end():]
    s = re.sub(r'(int ColorStateListItem_\w+\s*=\s*)(\d+);',
               lambda n: n.group(1) + str(int(n.group(2)) + (int(n.group(2)) >= pos)) + ';', s)
    s = s.replace('public static final int ColorStateListItem_android_alpha',
                  'public static final int ColorStateListItem_android_lStar=%d;\n        public static final int ColorStateListItem_android_alpha' % pos, 1)
    f.write_text(s)
PY
