#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to target/classes
# (on every class path), their res/ folders and manifest packages feed Debian's aapt, which writes R
# (target/generated-sources/r) and the resource apk Robolectric reads (target/resources.ap_).
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=""; PKGS=""
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qq -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  # aapt 1 takes no format on a framework attribute that a styleable names again
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} + 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"; PKGS="$PKGS${PKGS:+:}$pkg"
  fi
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  ${PKGS:+--extra-packages $PKGS} -F $T/resources.ap_

# react-native-linear-gradient is served by npm only: its Java sources compile against the React Native stand-in.
LG=$T/linear-gradient
if [ ! -d $LG/package/android/src/main/java ]; then
  mkdir -p $LG && npm pack --silent --pack-destination $LG react-native-linear-gradient@2.5.6 >/dev/null
  tar xzf $LG/react-native-linear-gradient-2.5.6.tgz -C $LG
fi
