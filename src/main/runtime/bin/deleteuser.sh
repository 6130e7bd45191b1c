#!/bin/sh
# deleteuser.sh -u <id>: removes MelleVex user <id> (its ACCESSTBL row and $USERS_DATA/<id>); run by IMAdminToolbox.deleteUser, exit 0 when done.
[ "$1" = "-u" ] && [ -n "$2" ] || { echo "usage: $0 -u <user id>" >&2; exit 2; }
setting() { sed -n "s/^$1=//p" "$(dirname "$0")/../etc/setenv.prp" | tail -n 1; }
mysql -h "$(setting MYSQL_HOST)" -P "$(setting MYSQL_TCP_PORT)" -u "$(setting USER)" imagemedical \
  -e "DELETE FROM $(setting ACCESSTBL) WHERE ID='$2'" || exit 1
rm -rf "$(setting USERS_DATA)/$2"
