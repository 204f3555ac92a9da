#!/usr/bin/env bash
# Starts the cookbook app's stand-in back end (server.js) on port 1337 with its PostgreSQL
# database, installing Debian's postgresql if missing, and loads the seed data. Run as root;
# safe to run again: it reuses a running database and service.
set -euo pipefail
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
PORT="${PORT:-1337}"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v curl >/dev/null; then
  apt-get update -qq
  apt-get install -y -qq postgresql curl >/dev/null
fi
PG_VERSION="$(ls /usr/lib/postgresql | sort -n | tail -1)"
if ! pg_lsclusters -h | grep -q "^$PG_VERSION main"; then
  pg_createcluster "$PG_VERSION" main
fi
if ! pg_lsclusters -h | grep -q "^$PG_VERSION main .* online"; then
  pg_ctlcluster "$PG_VERSION" main start
fi
psql_postgres() { (cd / && runuser -u postgres -- psql -qtAX -c "$1"); }
if [ -z "$(psql_postgres "SELECT 1 FROM pg_roles WHERE rolname = 'cookbook'")" ]; then
  psql_postgres "CREATE ROLE cookbook LOGIN PASSWORD 'cookbook'"
fi
if [ -z "$(psql_postgres "SELECT 1 FROM pg_database WHERE datname = 'cookbook'")" ]; then
  psql_postgres "CREATE DATABASE cookbook OWNER cookbook"
fi

if [ ! -d node_modules ]; then
  npm ci --no-audit --no-fund
fi
health="http://localhost:$PORT/parse/health"
if ! curl -sf "$health" >/dev/null; then
  setsid nohup node server.js >>server.log 2>&1 </dev/null &
  echo $! >server.pid
  for _ in $(seq 60); do
    curl -sf "$health" >/dev/null && break
    sleep 1
  done
  curl -sf "$health" >/dev/null || { tail -20 server.log; exit 1; }
fi
node seed.js
echo "cookbook server answers on http://localhost:$PORT (log: stubs/server/server.log)"
