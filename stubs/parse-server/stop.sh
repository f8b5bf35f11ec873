#!/usr/bin/env bash
# Stops what start.sh started.
state=${MORNINGDJ_STATE:-/tmp/morningdj-backend}
[ -f "$state/music.pid" ] && kill "$(cat "$state/music.pid")" 2>/dev/null; rm -f "$state/music.pid"
[ -f "$state/parse.pid" ] && kill "$(cat "$state/parse.pid")" 2>/dev/null; rm -f "$state/parse.pid"
if [ -d "$state/pg" ]; then
  if [ "$(id -u)" = 0 ]; then su postgres -s /bin/sh -c "/usr/lib/postgresql/15/bin/pg_ctl -D $state/pg -m fast stop" >/dev/null 2>&1
  else /usr/lib/postgresql/15/bin/pg_ctl -D "$state/pg" -m fast stop >/dev/null 2>&1; fi
fi
exit 0
