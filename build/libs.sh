#!/bin/bash
# Puts the classes of the AARs on the class paths (Maven puts none there), makes the empty native
# library that stands in for pjsua2's native half, and the host's self-signed certificate.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/native $T/host $T/aar-tmp
for aar in $T/aars/*.aar; do
    dest=$T/classes
    case $(basename $aar) in androidx.test*) dest=$T/test-classes ;; esac
    rm -rf $T/aar-tmp/*
    unzip -q -o $aar 'classes.jar' 'libs/*.jar' -d $T/aar-tmp 2>/dev/null || true
    for jar in $(find $T/aar-tmp -name '*.jar'); do unzip -q -o $jar -d $dest -x 'META-INF/*' || [ $? = 11 ]; done
done
[ -f $T/native/libpjsua2.so ] || gcc -shared -fPIC -x c /dev/null -o $T/native/libpjsua2.so
if [ ! -f $T/host/truststore.p12 ]; then
    keytool -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $T/host/keystore.p12 \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias host -keystore $T/host/keystore.p12 -storepass changeit -file $T/host/host.cer
    keytool -importcert -noprompt -alias host -file $T/host/host.cer -storetype PKCS12 \
        -keystore $T/host/truststore.p12 -storepass changeit
fi
