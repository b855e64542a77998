#!/usr/bin/env bash
# Developer aid: compiles the whole tree (src/main/java + stubs/lib) with javac, with the real R when
# aapt made one (target/generated-sources/r) and otherwise an R made from the names the code uses,
# so that each part's errors can be seen before the build's includes take it in.
# Usage: bash tools/devc.sh [grep pattern for the files whose errors to show]
set -u
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
out=/tmp/devc-$$; mkdir -p $out/classes $out/r/com/melderio/yingxia
if [ "${REAL_R:-0}" = 1 ] && [ -f target/generated-sources/r/com/melderio/yingxia/R.java ]; then
  rdir=target/generated-sources/r
else
  rdir=$out/r
  { echo 'package com.melderio.yingxia; public final class R {'
    grep -rhoE '\bR\.[a-z]+\.[A-Za-z0-9_]+' src/main/java stubs/lib 2>/dev/null | sort -u | awk -F. '
      {n[$2]=n[$2] "    public static final int " $3 " = 0x7f" sprintf("%06x", ++c) ";\n"}
      END {for (k in n) printf "  public static final class %s {\n%s  }\n", k, n[k]}'
    echo '}'; } > $out/r/com/melderio/yingxia/R.java
  find target/generated-sources/r -name R.java ! -path '*melderio*' -exec cp --parents {} $out/r/ \; 2>/dev/null
  rdir=$out/r
fi
find src/main/java stubs/lib $rdir -name '*.java' > $out/files
javac -nowarn -XDshould-stop.ifError=FLOW -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d $out/classes -cp "target/classes:$(cat target/cp.txt)" @$out/files > $out/log 2>&1
echo "errors: $(grep -c ': error:' $out/log)"
if [ $# -gt 0 ]; then grep -A3 ": error:" $out/log | grep -E -A3 "$1" ; else grep ': error:' $out/log | sed 's/:[0-9]*: error.*//' | sort | uniq -c | sort -rn | head -80; fi
cp $out/log /tmp/devc-last.log; rm -rf $out
