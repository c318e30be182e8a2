#!/bin/bash
# Para el parse-server que arrancó arrancar.sh (PostgreSQL se queda en marcha).
cd "$(dirname "${BASH_SOURCE[0]}")"
if [ -f parse-server.pid ]; then
	kill "$(cat parse-server.pid)" 2>/dev/null || true
	rm -f parse-server.pid
fi
