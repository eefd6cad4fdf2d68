#!/usr/bin/env bash
# Links the app's resources with aapt (aapt1) into target/resources.ap_ and generates R.java for
# the app package and for every AndroidX library package (--extra-packages), so the libraries'
# R classes exist at run time with ids that match the one resource table. Also writes the
# com/android/tools/test_config.properties that Robolectric's binary-resources mode reads.
# Skips quietly when src/main/AndroidManifest.xml is absent. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
REPO="${M2_REPO:-$HOME/.m2/repository}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
OUT=target/aapt
[[ -f "$MANIFEST" ]] || { echo "aapt: no $MANIFEST, skipped"; exit 0; }
command -v aapt >/dev/null || { echo "aapt: missing (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
rm -rf "$OUT" target/generated-sources/r; mkdir -p "$OUT/lib" target/generated-sources/r target/test-classes/com/android/tools

args=(); pkgs=()
[[ -d src/main/res ]] && args+=(-S src/main/res)
for c in $(awk '$1=="main"||$1=="test"{print $2}' build/aars.txt); do IFS=: read -r g a v <<<"$c"
  d="$REPO/local/aar/${g//.//}/$a/$v/aar"
  [[ -d "$d" ]] || { echo "aapt: $c not set up: run build/setup.sh" >&2; exit 1; }
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [[ -d "$d/res" ]] || continue
  # aapt1 knows the attributes of framework-res only: drop what newer platforms added.
  cp -r "$d/res" "$OUT/lib/$g.$a"
  find "$OUT/lib/$g.$a" -name '*.xml' -path '*/values*' -exec sed -i -E -f build/aapt-filter.sed {} +
  args+=(-S "$OUT/lib/$g.$a")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" "${args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra" \
  --custom-package com.rennolia.rivet 2>&1 | grep -v '^\s*$' >&2 || true
[[ -f target/resources.ap_ ]] || { echo "aapt: failed" >&2; exit 1; }
base=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/$MANIFEST
android_resource_apk=$base/target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.rennolia.rivet
PROPS
