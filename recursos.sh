#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin in target/): unpacks the AARs that maven-dependency-plugin
# copied into aar/, puts their classes in classes/, compiles the app's and the libraries' resources
# with Debian's aapt into resources.ap_, and compiles the libraries' R classes.
set -e
mkdir -p aar-x generated-sources/aapt classes
recursos=() paquetes=()
for f in aar/*.aar; do
  d=aar-x/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$f" -d "$d"
    # aapt v1 (Android 10) reads neither <id name="x"/> nor API 31's android:lStar.
    [ -f "$d/res/values/values.xml" ] && sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$d/res/values/values.xml"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d classes; done
  [ -d "$d/res" ] && recursos+=(-S "$d/res")
  paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${paquetes[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J generated-sources/aapt -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -S ../src/main/res "${recursos[@]}" \
  --extra-packages "$extra"
# The app's own R is src/main/java/com/oblaro/controltarjetas/R.java; res/values/public.xml keeps its ids.
rm generated-sources/aapt/com/oblaro/controltarjetas/R.java
find generated-sources/aapt -name R.java > r-fuentes.txt
javac -nowarn -d classes @r-fuentes.txt
