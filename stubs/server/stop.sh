#!/usr/bin/env bash
# Stops what stubs/server/start.sh started: the stand-in server, and MariaDB only if start.sh had to start it.
cd "$(dirname "$0")"
if [ -f target/server.pid ]; then
  kill "$(cat target/server.pid)" 2>/dev/null
  rm -f target/server.pid
fi
if [ -f target/mariadb.started ]; then
  service mariadb stop >/dev/null 2>&1 || mysqladmin shutdown
  rm -f target/mariadb.started
fi
