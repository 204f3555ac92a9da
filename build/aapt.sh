#!/bin/sh
# Unpacks each AAR that Maven copied, puts its classes on the build's class path (target/classes),
# and runs Debian's aapt over the app's and the AARs' resources: R classes and target/resources.ap_.
set -e
aars="$1"; target="$2"; framework="$3"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=""; pkgs="net.vallara.ads:net.vallara.ads.adadapter.ToutiaoAdapter:net.vallara.ads.adadapter.KuaishouAdapter"
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
  fi
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*'); done
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
# The SDK's bundled config: its plain JSON, encoded as the SDK stores config files (Base64), as the
# raw resources adconfig and splash (the splash placements and the adapters' settings).
gen="$target/generated-res/raw"; mkdir -p "$gen"
base64 -w0 src/main/config/adconfig.json > "$gen/adconfig"
python3 -c 'import json,sys; c=json.load(open(sys.argv[1])); print(json.dumps({"splashAds": c["splashAds"], "adAdapter": c["adAdapter"]}))' \
  src/main/config/adconfig.json | base64 -w0 > "$gen/splash"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$target/generated-res" $res \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$pkgs"
