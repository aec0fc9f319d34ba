#!/usr/bin/env bash
# Puts each AAR's classes on the class path (target/classes) and links the app's resources with
# the AARs' ones through Debian's aapt2: R.java for every package and the resources.ap_ that
# Robolectric reads through test_config.properties.
set -euo pipefail
aars=$1; target=$2; top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/res-compiled" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
packages=(); overlays=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar-unpacked/$name"
  [ -d "$dir" ] || unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -f "$dir/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$target/res-compiled/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$target/res-compiled/$name.zip"
    overlays+=(-R "$target/res-compiled/$name.zip")
  fi
done
aapt2 compile --dir "$top/src/main/res" -o "$target/res-compiled/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$target/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$top/src/main/AndroidManifest.xml" --java "$target/generated-sources/r" \
  --auto-add-overlay --extra-packages "$extra" "${overlays[@]}" -R "$target/res-compiled/app.zip"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.ee.fakeproof
PROPS
# The server stand-in's certificate for every host the app names, trusted by the host run, and
# the hosts file that maps those names to this machine.
hosts="api.vendor.example server.example api.service.example alice.btc.calendar.opentimestamps.org bob.btc.calendar.opentimestamps.org finney.calendar.eternitywall.com block-headers.opentimestamps.org"
if [ ! -f "$target/trust.p12" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$(printf 'dns:%s,' $hosts)dns:localhost" -storetype PKCS12 -keystore "$target/server.p12" -storepass changeit
  keytool -exportcert -alias server -keystore "$target/server.p12" -storepass changeit -file "$target/server.crt"
  keytool -importcert -noprompt -alias server -file "$target/server.crt" -storetype PKCS12 -keystore "$target/trust.p12" -storepass changeit
fi
printf '127.0.0.1 localhost %s\n' "$hosts" > "$target/hosts"
