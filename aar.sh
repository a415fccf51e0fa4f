#!/bin/bash
# Android glue for a Maven build without Gradle/SDK.
#   aar.sh main <basedir> <build-dir>  : unpack main AARs, aapt-link resources (R.java + resources.ap_),
#                                        extract AAR classes.jar/libs into target/classes
#   aar.sh test <basedir> <build-dir>  : extract test AAR classes.jar (androidx.test:monitor...) into target/test-classes,
#                                        and make the stand-in service's self-signed certificate for its three host names
set -euo pipefail
MODE=$1; BASE=$2; OUT=$3
FW=/usr/share/android-framework-res/framework-res.apk

xzip() { # xzip <zip> <destdir> [nometa]   (unzip if installed, else the JDK's jar tool)
  local z=$1 d=$2 nometa=${3:-}; mkdir -p "$d"
  if command -v unzip >/dev/null && [ -z "${AAR_NO_UNZIP:-}" ]; then
    if [ -n "$nometa" ] && unzip -Z1 "$z" | grep -q '^META-INF/'; then unzip -qo "$z" -x 'META-INF/*' -d "$d"
    else unzip -qo "$z" -d "$d"; fi
  else
    local t; t=$(mktemp -d "$d/.x.XXXX"); (cd "$t" && jar xf "$z")
    if [ -n "$nometa" ]; then rm -rf "$t/META-INF"; fi
    cp -a "$t"/. "$d"/; rm -rf "$t"
  fi
}
# <files>/<group path>/<artifactId>/<version>/<artifactId>-<version>.aar  ->  <dir>/<group path>/<artifactId>/<version>/
unpack_aars() { local files=$1 dir=$2; rm -rf "$dir"; mkdir -p "$dir"
  [ -d "$files" ] || return 0
  find "$files" -name '*.aar' | sort | while read -r f; do
    rel=${f#"$files"/}; xzip "$f" "$dir/$(dirname "$rel")"
  done
}
classes_into() { local dir=$1 dest=$2; mkdir -p "$dest"
  find "$dir" \( -name classes.jar -o -path '*/libs/*.jar' \) | sort | while read -r j; do
    xzip "$j" "$dest" nometa
  done
}

if [ "$MODE" = test ]; then
  unpack_aars "$OUT/aar-test-files" "$OUT/aar-test"
  classes_into "$OUT/aar-test" "$OUT/test-classes"
  mkdir -p "$OUT/tmp"
  [ -f "$OUT/acceso.p12" ] || keytool -genkeypair -alias acceso -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=acceso.example -ext SAN=dns:acceso.example,dns:servicio.example,dns:servidor.example -storetype PKCS12 \
    -keystore "$OUT/acceso.p12" -storepass fullfitness -keypass fullfitness
  exit 0
fi

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
AARS=$OUT/aar
unpack_aars "$OUT/aar-files" "$AARS"
GEN=$OUT/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
# Overlay order: app res first (first -S wins), then consumers before their dependencies.
ORDER=(design appcompat-v7)
mapfile -t ALL < <(find "$AARS" -name AndroidManifest.xml -printf '%h\n' | sort)
S_ARGS=(); PKGS=()
add_res() { if [ -d "$1/res" ] && [ -n "$(ls -A "$1/res")" ]; then S_ARGS+=(-S "$1/res"); fi; }
for a in "${ORDER[@]}"; do for d in "${ALL[@]}"; do if [[ $d == */$a/* ]]; then add_res "$d"; fi; done; done
for d in "${ALL[@]}"; do skip=; for a in "${ORDER[@]}"; do if [[ $d == */$a/* ]]; then skip=1; fi; done
  if [ -z "$skip" ]; then add_res "$d"; fi; done
# One R class per library package that has symbols: its classes.jar references <pkg>.R$...
for d in "${ALL[@]}"; do
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
( set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S_ARGS[@]}" \
  -I "$FW" \
  -J "$GEN" \
  -F "$OUT/resources.ap_" \
  --extra-packages "$EXTRA" )
classes_into "$AARS" "$OUT/classes"
