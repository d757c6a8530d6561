#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before javac, for the Maven build (pom.xml runs it in
# generate-sources, after the AARs are copied to target/aar): unpacks each AAR, puts its classes on
# the class path (target/classes), links every library's res with the app's through Debian's aapt 1,
# merges the assets, and writes the test_config.properties through which Robolectric finds the app.
# Last, the settings that point https://fleet.example at the position endpoint stand-in (stubs/fleet):
# a hosts file for jdk.net.hosts.file, and its key store and a trust store that holds its certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=$root/target
cap=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aars" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aars" "$out/assets" "$out/generated-sources/r" "$out/classes" \
    "$out/test-classes/com/android/tools"

res_args=() packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
    dir=$out/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="x"/> tag of newer values files.
        find "$dir/res" -name '*.xml' -path '*/values*' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    # A library whose R.txt lists resources has code that reads its own R class.
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

cp -r "$cap/assets/." "$out/assets/"
cp -r "$root/src/main/assets/." "$out/assets/"

aapt package -f -m -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -S "$cap/res" --auto-add-overlay -I "$framework" -A "$out/assets" \
    -F "$out/resources.ap_" -J "$out/generated-sources/r" --extra-packages "$packages"
# The app's own R.java is committed with its pinned ids; aapt's copy is not compiled.
rm "$out/generated-sources/r/app/solnorix/mobile/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=app.solnorix.mobile
PROPS

fleet=$out/fleet
if [ ! -f "$fleet/trust.p12" ]; then
    mkdir -p "$fleet"
    keytool -genkeypair -keystore "$fleet/server.p12" -storetype PKCS12 -storepass standin \
        -alias fleet -keyalg RSA -keysize 2048 -validity 3650 -dname CN=fleet.example \
        -ext SAN=dns:fleet.example
    keytool -exportcert -keystore "$fleet/server.p12" -storepass standin -alias fleet \
        -file "$fleet/fleet.cer"
    keytool -importcert -noprompt -keystore "$fleet/trust.p12" -storetype PKCS12 \
        -storepass standin -alias fleet -file "$fleet/fleet.cer"
fi
printf '127.0.0.1 fleet.example\n127.0.0.1 localhost\n' > "$fleet/hosts"
