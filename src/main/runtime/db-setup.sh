#!/bin/sh
# Database for MelleVex on this machine (run as root; MariaDB from Debian's mariadb-server).
# usage: db-setup.sh [--recreate] [<home>]
#   starts MariaDB if it is not running (sql_mode=''), creates database imagemedical and the
#   user named by USER in <home>/etc/setenv.prp (default mellevex; no password, from localhost
#   and 127.0.0.1, all rights on imagemedical incl. LOCK TABLES) and loads sql/schema.sql
#   when the database is new. --recreate drops the database first.
# The data tables are then created by the task cases.SqlTables (see README).
set -e
RT=$(cd "$(dirname "$0")" && pwd)
RECREATE=
[ "$1" = "--recreate" ] && { RECREATE=1; shift; }
DBUSER=mellevex
PORT=3306
if [ -n "$1" ] && [ -f "$1/etc/setenv.prp" ]; then
  DBUSER=$(sed -n 's/^USER=//p' "$1/etc/setenv.prp")
  PORT=$(sed -n 's/^MYSQL_TCP_PORT=//p' "$1/etc/setenv.prp")
fi

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get install -y mariadb-server >/dev/null || { apt-get update >/dev/null && apt-get install -y mariadb-server >/dev/null; }
fi

CNF=/etc/mysql/mariadb.conf.d/60-mellevex.cnf
if [ ! -f $CNF ]; then
  printf '[mysqld]\nsql_mode=""\nport=%s\nbind-address=127.0.0.1\n' "$PORT" > $CNF
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
  i=0
  until mariadb-admin ping >/dev/null 2>&1; do
    i=$((i+1)); [ $i -lt 60 ] || { echo "MariaDB did not start" >&2; exit 1; }
    sleep 1
  done
fi

[ -n "$RECREATE" ] && mariadb -e "DROP DATABASE IF EXISTS imagemedical"
NEW=$(mariadb -N -e "SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME='imagemedical'")
mariadb <<EOF
SET GLOBAL sql_mode='';
CREATE DATABASE IF NOT EXISTS imagemedical CHARACTER SET latin1;
CREATE USER IF NOT EXISTS '$DBUSER'@'localhost';
CREATE USER IF NOT EXISTS '$DBUSER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON imagemedical.* TO '$DBUSER'@'localhost';
GRANT ALL PRIVILEGES ON imagemedical.* TO '$DBUSER'@'127.0.0.1';
EOF
if [ "$NEW" = 0 ]; then
  mariadb imagemedical < "$RT/sql/schema.sql"
fi
echo "MariaDB ready: database imagemedical, user $DBUSER, port $PORT"
