#!/bin/bash
# Arranca el servidor Parse local de LorriNor (PostgreSQL + parse-server en 127.0.0.1:1337)
# y carga los datos de demostración del mes en curso. Se puede lanzar tantas veces como se quiera.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
cd "$DIR"
SALUD=http://127.0.0.1:1337/parse/health

# PostgreSQL de Debian: se instala sólo si falta
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update
	apt-get install -y postgresql
fi
VERSION=$(ls /usr/lib/postgresql | sort -V | tail -1)
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$VERSION main"; then
	pg_createcluster "$VERSION" main
fi

# Usuario y base de datos. Mientras PostgreSQL no responda, se arranca otra vez: el que arranca
# con la máquina puede caer en cuanto empieza, y deja atrás su archivo de PID.
psql_pg() { (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAc "$1"); }
for _ in $(seq 120); do
	psql_pg "SELECT 1" >/dev/null 2>&1 && break
	pg_ctlcluster "$VERSION" main status >/dev/null 2>&1 || pg_ctlcluster "$VERSION" main start || true
	sleep 0.5
done
if [ -z "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname = 'lorrinor'")" ]; then
	psql_pg "CREATE ROLE lorrinor LOGIN PASSWORD 'lorrinor'"
fi
if [ -z "$(psql_pg "SELECT 1 FROM pg_database WHERE datname = 'lorrinor'")" ]; then
	psql_pg "CREATE DATABASE lorrinor OWNER lorrinor"
fi

# Dependencias (parse-server fijado en package-lock.json)
if [ ! -d node_modules ]; then
	npm ci --no-audit --no-fund
fi

# parse-server en segundo plano, salvo que ya responda
if ! curl -sf "$SALUD" >/dev/null; then
	nohup node_modules/.bin/parse-server config.js >parse-server.log 2>&1 &
	echo $! >parse-server.pid
	for _ in $(seq 120); do
		curl -sf "$SALUD" >/dev/null && break
		if ! kill -0 "$(cat parse-server.pid)" 2>/dev/null; then
			tail -n 30 parse-server.log
			echo "parse-server no ha arrancado" >&2
			exit 1
		fi
		sleep 0.5
	done
	curl -sf "$SALUD" >/dev/null || { echo "parse-server no responde" >&2; exit 1; }
fi
echo "parse-server en marcha: http://127.0.0.1:1337/parse"

# Clases, permisos y datos de demostración
node cargar_datos.js
