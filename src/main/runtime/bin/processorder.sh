#!/bin/sh
# processorder.sh - the product's order processor, reduced to what Merge asks of it: every order (0020,000d) of the -f mod file that is given a status (f215,1002) gets it in its order object (the PbR, with dcmodify) and in its study row (MAINST; -5 = merged into a study).
# usage: processorder.sh -f <mod file> -u <user> [-d <order number>]   (mod file lines: -t "(gggg,eeee)" [-s "(gggg,eeee)"] -r <VR> [-v "<value>"]; environment: HOME = the installation)
P=$HOME/etc/setenv.prp
setting() { sed -n "s/^$1=//p" "$P"; }
db() { mariadb -N -B -h "$(setting MYSQL_HOST)" -P "$(setting MYSQL_TCP_PORT)" -u "$(setting USER)" imagemedical -e "$1"; }
while getopts f:u:d: opt; do
  case $opt in f) F=$OPTARG ;; u|d) ;; *) exit 2 ;; esac
done
[ -r "$F" ] || { echo "usage: processorder.sh -f <mod file> -u <user> [-d <order number>]" >&2; exit 2; }
sed -n 's/^-t "(\([0-9a-fA-F,]*\))".* -v "\(.*\)"$/\1 \2/p' "$F" | awk '
  tolower($1) == "0020,000d" { uid = $2 }
  tolower($1) == "f215,1002" && uid != "" { print uid, $2; uid = "" }' | while read -r uid st; do
  case "$uid$st" in *[!0-9.-]*) echo "processorder.sh: bad order $uid $st" >&2; exit 1 ;; esac
  f=$(db "select FNAME from $(setting OBJECTTBL) where STYIUID='$uid' and SOPCLUID='$(setting PBREPORT_SOPCLASS)'")
  [ -n "$f" ] || { echo "processorder.sh: no order $uid" >&2; exit 1; }
  dcmodify -nb -q -m "(f215,1002)=$st" "$(setting REPOSITORY_DICOM_DATA)/$uid/$f" || exit 1
  db "update $(setting STUDYTBL) set MAINST=$st where STYIUID='$uid' and MAINST<0" || exit 1
done
