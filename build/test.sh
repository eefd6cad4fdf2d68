#!/usr/bin/env bash
# Installs what the build and tests need on a new machine (Debian's aapt, framework resources,
# gcc for the JNI library, git for the git tools), prepares the AndroidX AARs (build/setup.sh),
# then builds and runs the tests. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v gcc >/dev/null \
    || ! command -v git >/dev/null || [[ ! -f /usr/share/android-framework-res/framework-res.apk ]]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip gcc git >/dev/null
fi
bash build/setup.sh
mvn -B test "$@"
