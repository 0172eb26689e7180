#!/usr/bin/env bash
# Starts or stops a PostgreSQL server of this checkout's own (data in target/pgdata, localhost:5432),
# with the database and user that config/sysConfig/hostDetails.conf names. Installs PostgreSQL 15
# from Debian's packages where it is absent; a server already answering on 5432 is used as it is.
# Usage: bash .ci/pg.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
conf=config/sysConfig/hostDetails.conf
key() { sed -n "s/^$1=//p" "$conf" | tr -d '\r'; }
PGBIN=/usr/lib/postgresql/15/bin
if [ "${1:-start}" = start ] && [ ! -x "$PGBIN/pg_ctl" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 >/dev/null
fi
DATA=$PWD/target/pgdata
# A checkout the postgres user cannot enter (e.g. under /root) keeps its data in /tmp instead.
if [ "$(id -u)" = 0 ] && ! runuser -u postgres -- test -x "$PWD"; then DATA=/tmp/autorca-pgdata; fi
as_pg() { if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi; }
case "${1:-start}" in
  start)
    if ! "$PGBIN/pg_isready" -q -h localhost -p 5432; then
      if [ ! -f "$DATA/PG_VERSION" ]; then
        mkdir -p "$DATA"
        [ "$(id -u)" = 0 ] && chown postgres "$DATA"
        as_pg "$PGBIN/initdb" -D "$DATA" -U postgres -A trust >/dev/null
      fi
      as_pg "$PGBIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -o "-k /tmp -h localhost -p 5432" -w start >/dev/null
    fi
    user=$(key dbUserName); pass=$(key dbPassWord); db=$(key dbName)
    psql -h localhost -U postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname='$user'" | grep -q 1 \
      || psql -h localhost -U postgres -qc "CREATE ROLE \"$user\" LOGIN PASSWORD '$pass'"
    psql -h localhost -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='$db'" | grep -q 1 \
      || psql -h localhost -U postgres -qc "CREATE DATABASE \"$db\" OWNER \"$user\""
    ;;
  stop)
    as_pg "$PGBIN/pg_ctl" -D "$DATA" -m fast -w stop >/dev/null 2>&1 || true
    ;;
esac
