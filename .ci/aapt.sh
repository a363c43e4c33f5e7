#!/usr/bin/env bash
# Unpacks each AAR dependency (copied to target/aar) into target/classes and makes R
# for the app and for every library, with one set of (constant) ids, plus target/resources.ap_.
set -e
cd target; mkdir -p classes generated-sources/r
res=""; pkgs="com.facebook:com.google.android.gms"
for a in aar/*.aar; do
  n=aar/$(basename "$a" .aar)
  mkdir -p "$n" && (cd "$n" && unzip -qo "../$(basename "$a")")
  (cd classes && unzip -qqo "../$n/classes.jar" -x 'META-INF/*' 2>/dev/null)
  for j in "$n"/libs/*.jar; do [ -f "$j" ] && (cd classes && unzip -qqo "../$j" -x 'META-INF/*' 2>/dev/null); done
  [ -d "$n/res" ] && res="$res -S $n/res" && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
# R classes are compiled here, before the Kotlin and Java sources that read them.
javac -nowarn -Xlint:-options -source 8 -target 8 -d classes $(find generated-sources/r -name R.java)
