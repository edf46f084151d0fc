#!/usr/bin/env bash
# Called by the pom before the tests: the settings that point the app's fixed https hosts at the
# stand-ins in stubs/ on this machine. Writes, once, under <build dir>/standins/:
#   hosts        a JVM hosts file (-Djdk.net.hosts.file): each fixed host -> a loopback address
#   standins.p12 a self-signed certificate for all those names, used by the stand-ins as their
#                key store and by the tests' JVM as its trust store (password: standins)
set -euo pipefail
OUT=$1/standins
mkdir -p "$OUT"
cat > "$OUT/hosts" <<'HOSTS'
127.0.0.1 localhost
127.0.0.2 api.media-activation.example
127.0.0.3 media-updates.example www.media-updates.example
127.0.0.4 messages-admin.example
127.0.0.5 proxy-api.example portraits-api.example storage.example files.example
127.0.0.5 www.wikidata.org query.wikidata.org commons.wikimedia.org upload.wikimedia.org
127.0.0.5 image.tmdb.org
HOSTS
if [ ! -f "$OUT/standins.p12" ]; then
  san=$(awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$OUT/hosts")
  keytool -genkeypair -noprompt -alias standins -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stand-ins" -ext "SAN=${san}ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$OUT/standins.p12" -storepass standins -keypass standins
fi
