#!/usr/bin/env bash
# Builds the JNI library from src/main/c/*.c with the machine's gcc into target/native/
# (surefire puts that folder on java.library.path). Skips when src/main/c is absent.
# Usage: build/native.sh <java.home>
set -euo pipefail
cd "$(dirname "$0")/.."
JH="${1:-${JAVA_HOME:-}}"
shopt -s nullglob; srcs=(src/main/c/*.c)
(( ${#srcs[@]} )) || exit 0
[[ -f "$JH/include/jni.h" ]] || JH=$(dirname "$JH")   # a JRE's java.home inside a JDK
mkdir -p target/native
out=target/native/librivetcommand.so
for s in "${srcs[@]}"; do [[ "$s" -nt "$out" ]] && stale=1; done
[[ -f "$out" && -z "${stale:-}" ]] && exit 0
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$out" "${srcs[@]}"
echo "native: built $out"
