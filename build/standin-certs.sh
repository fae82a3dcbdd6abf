#!/bin/bash
# The certificate of the local stand-ins (control plane, whitelist mirror, update source, route probe targets): a key store for
# them and the trust store the test JVM uses (javax.net.ssl.trustStore).
set -e
D=target/stubs
[ -f $D/truststore.p12 ] && exit 0
mkdir -p $D
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=control.example" \
  -ext "SAN=dns:control.example,dns:mirror.example,dns:cloud-api.yandex.net,dns:www.apple.com,dns:connectivity-check.ubuntu.com,dns:connectivitycheck.gstatic.com,dns:cp.cloudflare.com,dns:localhost,ip:127.0.0.1" \
  -keystore $D/standin.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore $D/standin.p12 -storepass changeit -file $D/standin.cer
keytool -importcert -noprompt -alias standin -file $D/standin.cer -keystore $D/truststore.p12 -storetype PKCS12 -storepass changeit
