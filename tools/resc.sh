#!/usr/bin/env bash
# Developer aid: checks src/main/res with aapt as the build does, into a scratch folder (target/ untouched),
# and lists the R names that the code uses and the resources don't define yet.
set -u
cd "$(dirname "$0")/.."
out=/tmp/resc-$$; mkdir -p $out
res=(); pkgs=()
for d in target/aar/*/; do
  case "$d" in *androidx.test*) continue;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $out -F $out/r.ap_ 2>&1 | grep -v '^\s*$' | head -60
r=$out/com/melderio/yingxia/R.java
if [ -f $r ]; then
  grep -rhoE '\bR\.[a-z]+\.[A-Za-z0-9_]+' src/main/java | sort -u | while read -r n; do
    t=$(echo $n | cut -d. -f2); f=$(echo $n | cut -d. -f3)
    awk -v t="$t" -v f="$f" '$0 ~ "class "t" " {in_t=1} in_t && $0 ~ "int "f"=" {found=1} END {exit !found}' $r || echo "missing: $n"
  done | sort > $out/missing; echo "R names used by the code and not defined: $(wc -l < $out/missing)"; [ "${1:-}" = -v ] && cat $out/missing
fi
rm -rf $out
