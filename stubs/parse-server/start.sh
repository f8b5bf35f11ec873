#!/usr/bin/env bash
# Starts the stand-in backend on loopback: PostgreSQL 15 (a cluster of its own, made on first
# use), parse-server (server.js) and the music search stand-in (../music-search); returns once
# they answer. stop.sh stops them.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
state=${MORNINGDJ_STATE:-/tmp/morningdj-backend}
pgbin=/usr/lib/postgresql/15/bin
pgport=${PG_PORT:-5433}
mkdir -p "$state"
chmod 777 "$state"
run_pg() { if [ "$(id -u)" = 0 ]; then su postgres -s /bin/sh -c "$*"; else sh -c "$*"; fi; }
if [ ! -f "$state/pg/PG_VERSION" ]; then
  mkdir -p "$state/pg"; [ "$(id -u)" = 0 ] && chown postgres "$state/pg"
  run_pg "$pgbin/initdb -D $state/pg -U postgres --auth=trust >/dev/null"
fi
if ! run_pg "$pgbin/pg_ctl -D $state/pg status" >/dev/null 2>&1; then
  run_pg "$pgbin/pg_ctl -D $state/pg -l $state/pg.log -w -o '-p $pgport -k /tmp -c listen_addresses=127.0.0.1' start" >/dev/null
fi
psql -h 127.0.0.1 -p "$pgport" -U postgres -tAc "select 1 from pg_database where datname='morningdj'" | grep -q 1 \
  || psql -h 127.0.0.1 -p "$pgport" -U postgres -qc "create database morningdj"
if ! curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
  cd "$state"
  DATABASE_URI="postgres://postgres@127.0.0.1:$pgport/morningdj" PARSE_FILES_DIR=files \
    nohup node "$here/server.js" > "$state/parse.log" 2>&1 &
  echo $! > "$state/parse.pid"
fi
if ! curl -sf "http://127.0.0.1:1338/search?term=" >/dev/null 2>&1; then
  nohup node "$here/../music-search/server.js" > "$state/music.log" 2>&1 &
  echo $! > "$state/music.pid"
fi
for i in $(seq 1 60); do
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1 && curl -sf "http://127.0.0.1:1338/search?term=" >/dev/null 2>&1 && exit 0
  [ -f "$state/parse.pid" ] && ! kill -0 "$(cat "$state/parse.pid")" 2>/dev/null && break
  sleep 1
done
echo "parse-server did not answer; see $state/parse.log" >&2
exit 1
