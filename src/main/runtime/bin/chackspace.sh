#!/bin/sh
# chackspace.sh: measures the disks of the repositories into $VAR/disk_info (sections CACHE:, PROCESSED:, DATA: with FS=<mount point>, TOTAL=, USED=, FREE= from df and MYUSED= from du of the repository, in kB), read by MakeSpaceTask and the server page.
setting() { sed -n "s/^$1=//p" "$(dirname "$0")/../etc/setenv.prp" | tail -n 1; }
VAR=$(setting VAR)
touch "$VAR/diskCheckSpaceInProgress"
for s in CACHE:REPOSITORY_CACHE PROCESSED:REPOSITORY_PROCESSED DATA:REPOSITORY_DICOM_DATA; do
  dir=$(setting "${s#*:}")
  echo "${s%%:*}:"
  df -P -k "$dir" | awk 'NR == 2 { print "FS=" $6; print "TOTAL=" $2; print "USED=" $3; print "FREE=" $4 }'
  echo "MYUSED=$(du -Lks "$dir" | cut -f 1)"
done > "$VAR/disk_info.tmp" && mv "$VAR/disk_info.tmp" "$VAR/disk_info"
rc=$?
rm -f "$VAR/diskCheckSpaceInProgress"
exit $rc
