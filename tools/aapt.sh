#!/usr/bin/env bash
# Unpacks the aar libraries that Maven copied to target/aars, puts their classes on the classpath,
# compiles the app's and the libraries' resources with aapt into the R classes and into the
# resource package that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$1"
app=ru.almelor.and.app.flashoncallplus
gen=target/generated-sources/r
rm -rf target/aar-x "$gen"
mkdir -p target/aar-x target/classes "$gen" target/test-classes/com/android/tools
res=()
for a in target/aars/*.aar; do
  d=target/aar-x/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d target/classes -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt 1 does not read these forms of aapt2.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F target/resources.ap_ > target/aapt.log 2>&1 || { grep -v 'ResourceType' target/aapt.log; exit 1; }
r="$gen/${app//.//}/R.java"
sed -i 's/public static final class/public static class/' "$r"
# Each library's R: its inner classes extend the app's, so the library code finds the merged ids.
for d in target/aar-x/*; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" = "$app" ] && continue
  out="$gen/${pkg//.//}"
  mkdir -p "$out"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $(awk '{print $2}' "$d/R.txt" | sort -u); do
      grep -q "public static class $t " "$r" && echo "  public static final class $t extends $app.R.$t {}"
    done
    echo "}"
  } > "$out/R.java"
done
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$app
PROPS
