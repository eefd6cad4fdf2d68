#!/usr/bin/env bash
# Fetches the AndroidX AARs named in build/aars.txt (non-transitively: their POMs carry
# version ranges Maven cannot reconcile) and makes each usable by plain Maven:
#   classes.jar (+ libs/*.jar merged in) -> <local repo>/local/aar/<groupId>/<artifactId>/<version>/
#     installed as the plain jar local.aar.<groupId>:<artifactId>:<version> (POM without dependencies)
#   res/, R.txt, AndroidManifest.xml  -> the same folder, under aar/ (read by build/aapt.sh)
# It also makes the Compose compiler plugin usable by kotlin-maven-plugin, which runs the unshaded
# kotlin-compiler: Maven Central serves the Compose plugin for 2.1.21 only as
# kotlin-compose-compiler-plugin-embeddable (built against the shaded org.jetbrains.kotlin.com.intellij),
# so it is relocated back to com.intellij with maven-shade-plugin and installed as
# local.kotlin:kotlin-compose-compiler-plugin:<kotlin version> (pom.xml names it in -Xplugin=).
# Idempotent and quick when nothing changed. Usage: build/setup.sh [-f]
set -euo pipefail
SELF="$(cd "$(dirname "$0")" && pwd)/$(basename "$0")"; cd "$(dirname "$0")/.."
REPO="${M2_REPO:-$HOME/.m2/repository}"
LIST=build/aars.txt
KOTLIN=2.1.21
STAMP="$REPO/local/aar/.stamp-$( (cat "$LIST" "$SELF") | sha1sum | cut -c1-12)"
if [[ "${1:-}" != -f && -f "$STAMP" ]]; then exit 0; fi
coords=$(awk '$1=="main"||$1=="test"{print $2}' "$LIST")

# 1. Download every AAR (and its POM) with one Maven run, no transitive dependencies.
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.aar</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  for c in $coords; do IFS=: read -r g a v <<<"$c"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'
} > "$tmp/pom.xml"
mvn -B -q -f "$tmp/pom.xml" -Dmaven.repo.local="$REPO" dependency:resolve -DexcludeTransitive=true >"$tmp/log" 2>&1 \
  || { cat "$tmp/log"; echo "setup: fetching AARs failed" >&2; exit 1; }

# 2. The Compose compiler plugin, relocated for the unshaded compiler.
cpd="$REPO/local/kotlin/kotlin-compose-compiler-plugin/$KOTLIN"
mkdir -p "$tmp/shade" "$cpd"
cat > "$tmp/shade/pom.xml" <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local.kotlin</groupId><artifactId>kotlin-compose-compiler-plugin</artifactId><version>$KOTLIN</version>
<dependencies><dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>kotlin-compose-compiler-plugin-embeddable</artifactId>
<version>$KOTLIN</version><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency></dependencies>
<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-shade-plugin</artifactId><version>3.6.0</version>
<executions><execution><phase>package</phase><goals><goal>shade</goal></goals><configuration>
<createDependencyReducedPom>false</createDependencyReducedPom>
<relocations><relocation><pattern>org.jetbrains.kotlin.com.intellij</pattern><shadedPattern>com.intellij</shadedPattern></relocation></relocations>
</configuration></execution></executions></plugin></plugins></build></project>
POM
mvn -B -q -f "$tmp/shade/pom.xml" -Dmaven.repo.local="$REPO" package >"$tmp/log" 2>&1 \
  || { cat "$tmp/log"; echo "setup: relocating the Compose compiler plugin failed" >&2; exit 1; }
cp "$tmp/shade/target/kotlin-compose-compiler-plugin-$KOTLIN.jar" "$cpd/"
cat > "$cpd/kotlin-compose-compiler-plugin-$KOTLIN.pom" <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local.kotlin</groupId><artifactId>kotlin-compose-compiler-plugin</artifactId><version>$KOTLIN</version></project>
POM

# 3. Unpack and install each one.
for c in $coords; do IFS=: read -r g a v <<<"$c"
  src="$REPO/${g//.//}/$a/$v/$a-$v.aar"
  dst="$REPO/local/aar/${g//.//}/$a/$v"
  rm -rf "$dst"; mkdir -p "$dst/aar"
  unzip -q -o "$src" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dst/aar" 2>/dev/null || true
  jar="$dst/$a-$v.jar"
  if [[ -f "$dst/aar/classes.jar" ]]; then cp "$dst/aar/classes.jar" "$jar"
  else (cd "$tmp" && rm -rf empty && mkdir empty && jar cf "$jar" -C empty .); fi
  if compgen -G "$dst/aar/libs/*.jar" >/dev/null; then   # merge bundled jars into the one jar
    (rm -rf "$tmp/x" && mkdir "$tmp/x" && cd "$tmp/x" && for l in "$dst"/aar/libs/*.jar; do unzip -q -o "$l"; done && jar uf "$jar" -C . .)
  fi
  rm -f "$dst/aar/classes.jar"; rm -rf "$dst/aar/libs"
  cat > "$dst/$a-$v.pom" <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local.aar.$g</groupId><artifactId>$a</artifactId><version>$v</version><packaging>jar</packaging></project>
POM
done
# 4. The two aggregate POMs that pom.xml depends on.
for scope in main test; do
  d="$REPO/local/aar/androidx-$scope/1"; mkdir -p "$d"
  { echo "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>"
    echo "<groupId>local.aar</groupId><artifactId>androidx-$scope</artifactId><version>1</version><packaging>pom</packaging><dependencies>"
    awk -v s="$scope" '($1==s||$1==(s=="main"?"jar":"testjar"))&&NF{print $1, $2}' "$LIST" | while read -r kind c; do IFS=: read -r g a v <<<"$c"
      [[ $kind == *jar ]] || g="local.aar.$g"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo "</dependencies></project>"; } > "$d/androidx-$scope-1.pom"
done
rm -f "$REPO"/local/aar/.stamp-*; touch "$STAMP"
echo "setup: $(wc -w <<<"$coords") AARs and the Compose compiler plugin ready under $REPO/local"
