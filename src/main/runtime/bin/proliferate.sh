#!/bin/sh
# proliferate.sh - copies a configuration file to the peer servers (Target rows of TYPE C or P) under the same path (scp).
# usage: proliferate.sh -f <file>      (environment: HOME = the installation); a single server has no peers: nothing to do
[ "$1" = "-f" ] && [ -n "$2" ] || { echo "usage: proliferate.sh -f <file>" >&2; exit 2; }
P=$HOME/etc/setenv.prp
setting() { sed -n "s/^$1=//p" "$P"; }
PEERS=$(mariadb -N -B -h "$(setting MYSQL_HOST)" -P "$(setting MYSQL_TCP_PORT)" -u "$(setting USER)" imagemedical \
        -e "select HOST from $(setting TARGETTBL) where TYPE in ('C','P')") || exit 1
rc=0
for host in $PEERS; do
  scp -q -p "$2" "$host:$2" || rc=1
done
exit $rc
