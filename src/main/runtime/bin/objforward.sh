#!/bin/sh
# objforward.sh - forwards an object of a study (and the study's PbR) to a device with dcmtk's storescu; host, port and AE title from the Target table.
# usage: objforward.sh -s <study> -o <file> -H <device> [-r <PbR file>] [-u <user>]   (environment: HOME = the installation)
# exit 125: unusable arguments or unknown device (cases.ObjectForward gives up); else storescu's exit code (non-zero: retried)
P=$HOME/etc/setenv.prp
setting() { sed -n "s/^$1=//p" "$P"; }
while getopts s:o:H:r:u: opt; do
  case $opt in s) S=$OPTARG ;; o) O=$OPTARG ;; H) D=$OPTARG ;; r) R=$OPTARG ;; u) ;; *) exit 125 ;; esac
done
[ -n "$S" ] && [ -n "$O" ] && [ -n "$D" ] || { echo "usage: objforward.sh -s <study> -o <file> -H <device> [-r <PbR>] [-u <user>]" >&2; exit 125; }
set -- $(mariadb -N -B -h "$(setting MYSQL_HOST)" -P "$(setting MYSQL_TCP_PORT)" -u "$(setting USER)" imagemedical \
         -e "select HOST, PORT, AE from $(setting TARGETTBL) where ID='$(printf %s "$D" | sed "s/'/''/g")'")
[ $# -eq 3 ] || { echo "objforward.sh: no host, port and AE title for device $D" >&2; exit 125; }
AET=$(sed -n 's/^AE_TITLE="\{0,1\}\([^"]*\)"\{0,1\}$/\1/p' "$(setting DICOM_VAR)/pb-scp.cfg" 2>/dev/null)
FLAGS=$(sed -n 's/^STORESCU_FLAG="\{0,1\}\([^"]*\)"\{0,1\}$/\1/p' "$(setting DICOM_VAR)/devices/$D.cfg" 2>/dev/null)
DIR=$(setting REPOSITORY_DICOM_DATA)/$S
exec storescu ${FLAGS:--R} -aet "${AET:-$(setting DICOM_AE_TITLE)}" -aec "$3" "$1" "$2" "$DIR/$O" ${R:+"$DIR/$R"}
