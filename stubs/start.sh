#!/usr/bin/env bash
# Starts the stub servers (stubs/servers.py) in the background on 127.0.0.1:80, :443 and :8756,
# after making the self-signed certificate of store-backend.example and the trust store that every
# JVM gets; returns once all three answer. A second call finds them running and only waits.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
mkdir -p "$run"
if [ ! -f "$run/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=store-backend.example \
    -addext subjectAltName=DNS:store-backend.example \
    -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias store-backend -file "$run/cert.pem" \
    -keystore "$run/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
up() { for port in 80 443 8756; do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || return 1; done; }
if ! up; then
  nohup python3 "$here/servers.py" >"$run/servers.log" 2>&1 &
  echo $! >"$run/pid"
fi
for _ in $(seq 100); do
  if up; then echo "stub servers up (log: $run/servers.log)"; exit 0; fi
  sleep 0.1
done
echo "stub servers did not start:" >&2
cat "$run/servers.log" >&2
exit 1
