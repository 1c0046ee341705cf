#!/bin/sh
# Build step: the NativeProbe JNI library for this machine, the resource apk that Robolectric
# reads (manifest and assets packed by aapt), a self-signed localhost key store for TLS tests, and
# the classes.jar of Robolectric's androidx.test:monitor AAR for the tests' class path.
set -eu
jdk=$1 out=$2 repo=$3
mkdir -p "$out/native" "$out/monitor"
(cd "$out/monitor" && "$jdk/bin/jar" xf "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar)
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/native/libnativeprobe.so" src/main/native/probe.c
aapt package -f -M src/main/AndroidManifest.xml -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
[ -f "$out/localhost.p12" ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 \
    -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -validity 3650 \
    -storetype PKCS12 -keystore "$out/localhost.p12" -storepass changeit -keypass changeit
