#!/bin/sh
# processedit.sh - the product's study editor, reduced to what EditStudy leaves to it after updating the database: applies the -f mod file to every DICOM object of study -s with dcmodify.
# usage: processedit.sh [-c <merge cfg>] [-f <mod file>] -u <user> -s <study> [-n] [-r] [-m <merge file>] [-H|-S]   (mod file lines: -t "(gggg,eeee)" -r <VR> -v "<value>"; environment: HOME = the installation)
P=$HOME/etc/setenv.prp
setting() { sed -n "s/^$1=//p" "$P"; }
while getopts c:f:u:s:m:nrHS opt; do
  case $opt in f) F=$OPTARG ;; s) S=$OPTARG ;; c|u|m|n|r|H|S) ;; *) exit 2 ;; esac
done
[ -n "$S" ] || { echo "usage: processedit.sh [-f <mod file>] -u <user> -s <study> ..." >&2; exit 2; }
[ -n "$F" ] || exit 0
D=$(setting REPOSITORY_DICOM_DATA)/$S
sed -n 's/^-t "(\([0-9a-fA-F,]*\))" -r [^ ]* -v "\(.*\)"$/(\1)=\2/p' "$F" | sed 's/\\\(.\)/\1/g' | while IFS= read -r m; do
  for o in "$D"/*; do
    [ -f "$o" ] && dcmodify -nb -q -i "$m" "$o"
  done
done
exit 0
