#!/bin/sh
# Makes the stand-in backend's self-signed certificate: a key store the server uses (keystore.p12)
# and a trust store for the JVMs that call it (truststore.p12, -Djavax.net.ssl.trustStore).
# The certificate names every host of the hosts file beside this script.
set -e
cd "$(dirname "$0")"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' hosts)ip:127.0.0.1
rm -f keystore.p12 truststore.p12 backend.crt
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 \
	-dname "CN=stand-in backend" -ext "san=$san" \
	-keystore keystore.p12 -storetype PKCS12 -storepass backend -keypass backend
keytool -exportcert -alias backend -keystore keystore.p12 -storepass backend -rfc -file backend.crt
keytool -importcert -noprompt -alias backend -file backend.crt \
	-keystore truststore.p12 -storetype PKCS12 -storepass backend
rm -f backend.crt
