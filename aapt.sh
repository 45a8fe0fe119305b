#!/bin/sh
# Run by exec-maven-plugin in generate-sources (cwd = project dir), after maven-dependency-plugin
# copied each compile-scope AAR to target/aar/ and each test-scope AAR to target/aar-test/.
set -e
T=$PWD/target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/tls
for a in $T/aar/*.aar $T/aar-test/*.aar; do mkdir -p ${a%.aar} && (cd ${a%.aar} && jar xf $a); done
# 1. AAR classes.jar -> class path (main AARs into target/classes, test AARs into target/test-classes)
for j in $T/aar/*/classes.jar;      do (cd $T/classes      && jar xf $j); done
for j in $T/aar-test/*/classes.jar; do (cd $T/test-classes && jar xf $j); done
# 2. resources: app res first (wins), each AAR's res as overlay, an R class for every AAR package;
#    --debug-mode puts android:debuggable="true" into the packaged manifest (Robolectric reads it)
S=""; P=""
for d in $T/aar/*/; do
  [ -d ${d}res ] && S="$S -S ${d}res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${d}AndroidManifest.xml)"
done
aapt package --debug-mode -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} \
  -J $T/generated-sources/r -F $T/resources.ap_
# 3. self-signed certificate for the three service host names (server key store + client trust store)
if [ ! -f $T/tls/trust.p12 ]; then
  keytool -genkeypair -keystore $T/tls/server.p12 -storepass changeit -alias server -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=api.tvservice.example -ext SAN=dns:api.tvservice.example,dns:api.livetv.example,dns:api.service.example 2>>$T/tls/keytool.log
  keytool -exportcert -keystore $T/tls/server.p12 -storepass changeit -alias server -file $T/tls/server.crt >>$T/tls/keytool.log 2>&1
  keytool -importcert -noprompt -keystore $T/tls/trust.p12 -storepass changeit -alias server -file $T/tls/server.crt >>$T/tls/keytool.log 2>&1
fi
