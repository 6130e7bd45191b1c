#!/bin/sh
# Starts a private OpenLDAP slapd (Debian slapd) for MelleVex's LDAP users, apart from the system slapd.
# usage: slapd.sh <dir> <port> <base DN> [<ldif file>]
#   writes <dir>/slapd.conf (schemas core, cosine, inetorgperson and practicebuilder.schema beside this
#   script; one mdb database for <base DN>, anonymous read), loads <ldif file> (the base entry and the users)
#   into a new database <dir>/db with slapadd, and starts slapd on ldap://127.0.0.1:<port>/.
#   Stop it with: kill $(cat <dir>/slapd.pid)
set -e
[ $# -ge 3 ] || { echo "usage: $0 <dir> <port> <base DN> [<ldif file>]" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
rm -rf "$DIR/db"
mkdir -p "$DIR/db"
cat > "$DIR/slapd.conf" <<CONF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
include $HERE/practicebuilder.schema
modulepath /usr/lib/ldap
moduleload back_mdb
pidfile $DIR/slapd.pid
database mdb
suffix "$3"
rootdn "cn=admin,$3"
directory $DIR/db
CONF
[ -z "$4" ] || slapadd -q -f "$DIR/slapd.conf" -l "$4"
slapd -f "$DIR/slapd.conf" -h "ldap://127.0.0.1:$2/"
i=0
until ldapsearch -x -LLL -H "ldap://127.0.0.1:$2/" -b "$3" -s base dn >/dev/null 2>&1; do
  i=$((i+1)); [ $i -lt 50 ] || { echo "slapd did not start on port $2" >&2; exit 1; }
  sleep 0.1
done
echo "slapd for $3 on ldap://127.0.0.1:$2/ (pid $(cat "$DIR/slapd.pid"))"
