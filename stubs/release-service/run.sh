#!/usr/bin/env bash
# Runs the given command (the tests) with the release service stand-in (ReleaseServer.java)
# listening on 127.0.0.1:443, which needs root, and stops the stand-in afterwards. Its self-signed
# certificate for artisano.example is made once with keytool; the tests trust it (see pom.xml).
set -eu
cd "$(dirname "$0")/../.."
store=stubs/release-service/release-service.p12
if [ ! -f "$store" ]; then
  keytool -genkeypair -alias artisano -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=artisano.example -ext SAN=dns:artisano.example,dns:www.artisano.example \
    -storetype PKCS12 -keystore "$store" -storepass artisano -keypass artisano
fi
java stubs/release-service/ReleaseServer.java stubs/release-service/release.properties "$store" artisano &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 150); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server 2>/dev/null || { echo "release service stand-in did not start" >&2; exit 1; }
  sleep 0.2
done
"$@"
