#!/bin/sh
# commitObject.sh - stand-in for the DICOM server's storage commitment: records an object as safely stored, for the commitment SCP
# to report to the requesting devices (ComU), as $DICOM_VAR/committed/<SOP instance UID> holding "<SOP class UID> <SOP instance UID>".
# usage: commitObject.sh -o <object file> -s      (the installation is the parent of this script's directory)
[ "$1" = "-o" ] && [ -n "$2" ] && [ "$3" = "-s" ] || { echo "usage: commitObject.sh -o <object file> -s" >&2; exit 2; }
DV=$(sed -n 's/^DICOM_VAR=//p' "$(dirname "$0")/../etc/setenv.prp")
set -- $(dcmdump -q -Un +P 0008,0016 +P 0008,0018 "$2" | sed -n 's/.*\[\(.*\)\].*/\1/p')
[ $# -eq 2 ] || { echo "commitObject.sh: no SOP class and instance UID" >&2; exit 1; }
mkdir -p "$DV/committed" && echo "$1 $2" > "$DV/committed/$2"
