#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
#  1. expand each AAR's classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path);
#  2. package the manifest, src/main/res and every AAR's res/ with Debian's aapt into target/app.apk, and
#     generate the R classes of the AAR packages (the committed com.mellabex.cocoai.R stays as it is), and
#     with -Dchannel=NAME write that channel into it as VasDolly does;
#  3. point Robolectric at that apk (com/android/tools/test_config.properties on the test class path);
#  4. build native-lib (src/main/cpp and stubs/cpp) with g++ against the JDK's jni.h and the OpenCV headers and
#     libraries unpacked from bytedeco's jars into target/opencv, linking libopencv_java.so and every library it
#     needs with an rpath, so org.opencv.* works once native-lib is loaded; skipped while the .so is up to date.
set -euo pipefail
target=$1 framework=$2 platform=$3 jdk=$4 channel=${5:-}
base=$(pwd)
aars=$target/aar
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools"

stamp=$target/classes/.aars-expanded
if [[ ! -f $stamp || -n $(find "$target/aars" -newer "$stamp" -name '*.aar') ]]; then
  rm -rf "$aars" && mkdir -p "$aars"
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$aars/$name"
    for jar in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
    done
  done
  touch "$stamp"
fi

packages=() resdirs=()
for dir in "$aars"/*/; do
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [[ -d $dir/res && -n $(ls -A "$dir/res") ]]; then
    resdirs+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$framework" -J "$gen" -F "$target/app.apk"
rm -f "$gen/com/mellabex/cocoai/R.java"
# VasDolly's V1 channel: the ZIP comment (aapt writes none; its 2-byte length ends the file) becomes the
# channel's UTF-8 bytes, their length (2 bytes, little-endian) and "ltlovezh".
if [[ -n $channel ]]; then
  le() { printf "\\x$(printf %02x $(($1 & 255)))\\x$(printf %02x $(($1 >> 8)))"; }
  n=$(printf %s "$channel" | wc -c)
  truncate -s -2 "$target/app.apk"
  { le $((n + 10)); printf %s "$channel"; le "$n"; printf ltlovezh; } >>"$target/app.apk"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.mellabex.cocoai
PROPS

ocv=$target/opencv/org/bytedeco/opencv/$platform blas=$target/opencv/org/bytedeco/openblas/$platform
so=$target/native/libnative-lib.so
if [[ ! -f $so || -n $(find src/main/cpp stubs/cpp build/android.sh -newer "$so" -type f) ]]; then
  mkdir -p "$target/native"
  libs=()
  for lib in "$ocv"/lib*.so* "$blas"/lib{openblas,gfortran,quadmath}.so*; do
    if [[ -f $lib ]]; then libs+=("-l:$(basename "$lib")"); fi
  done
  g++ -std=c++17 -O2 -fPIC -shared -o "$so" src/main/cpp/*.cpp stubs/cpp/*.cpp \
    -I"$jdk/include" -I"$jdk/include/linux" -I"$ocv/include/opencv4" \
    -L"$ocv" -L"$blas" -Wl,--no-as-needed "${libs[@]}" -Wl,-rpath,"$ocv:$blas"
fi
