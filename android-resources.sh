#!/usr/bin/env bash
# Builds the app's Android resources with Debian's aapt, run by Maven before compiling:
# unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path,
# links the app's, Capacitor's and the AARs' resources into target/resources.ap_ (which
# Robolectric loads) and writes an R class for Capacitor and each library package.
# The app's own R is src/main/java/ph/peltador/ken/da17vscan/R.java; res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")"
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

resources=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  # Robolectric's own AARs are test code.
  case "$name" in monitor-*|espresso-idling-resource-*) classes="$target/test-classes";; *) classes="$target/classes";; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 knows neither the <id/> tag nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[^/]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -A "$target/assets" \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" --custom-package com.getcapacitor.android

# aapt writes R.java flat into -J.
r="$target/generated-sources/r/com/getcapacitor/android/R.java"
mkdir -p "$(dirname "$r")" && mv "$target/generated-sources/r/R.java" "$r"
# androidx.core reads ColorStateListItem_android_lStar on API 31 and later: put the attribute
# (0x01010647) back into the styleable, in order after the framework's other attributes.
perl -0pi -e '
  /int\[\] ColorStateListItem = \{\s*((?:0x0101\w+,\s*)*)/ or die "no ColorStateListItem";
  my $at = () = $1 =~ /0x0101/g;
  s/(int\[\] ColorStateListItem = \{\s*(?:0x0101\w+,\s*)*)/${1}0x01010647, /;
  s/(int ColorStateListItem_\w+ = )(\d+);/$1 . ($2 >= $at ? $2 + 1 : $2) . ";"/ge;
  s/(int ColorStateListItem_android_color = \d+;)/$1\n        public static final int ColorStateListItem_android_lStar = $at;/;
' "$r"
for package in "${packages[@]}"; do
  out="$target/generated-sources/r/${package//.//}"
  [ "$out/R.java" -ef "$r" ] && continue
  mkdir -p "$out"
  sed "s/^package com.getcapacitor.android;/package $package;/" "$r" > "$out/R.java"
done
