#!/bin/sh
# isStudyDeletable.sh [-f] -s <uid>: may the study be deleted here? Exit 0 yes, 1 no, 2 error; with -f exit 0 and print None (yes), ArchiveFwd (no: DontDelete in its storestate) or Objects (no: an object still waits to be forwarded, committed or archived).
setting() { sed -n "s/^$1=//p" "$(dirname "$0")/../etc/setenv.prp" | tail -n 1; }
full=; study=
while getopts fs: o; do
  case $o in f) full=1 ;; s) study=$OPTARG ;; *) exit 2 ;; esac
done
[ -n "$study" ] || { echo "usage: $0 [-f] -s <uid>" >&2; exit 2; }
if grep -qs '^DontDelete="yes"' "$(setting REPOSITORY_DICOM_DATA)/$study/.info/storestate.rec"; then
  kind=ArchiveFwd
elif grep -rqs -e '^REFERRER="forward_' -e '^REFERRER="fwd_' -e '^REFERRER="commit_' -e '^REFERRER="archive"' \
    "$(setting REFCOUNT_VAR)/OBJECTFILE/$study"; then
  kind=Objects
else
  kind=None
fi
if [ -n "$full" ]; then echo "$kind"; exit 0; fi
[ "$kind" = None ]
