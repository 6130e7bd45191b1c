#!/bin/sh
# onStudydbReleased.sh - the release handler of a study's database reference: runs cases.OnStudyDbReleased with these arguments through Taskman.
# usage: onStudydbReleased.sh -t STUDYDB -e RELEASED -i <study>   (environment: HOME = the installation)
# exit 0: Taskman answered OK 0; 1: any other answer
P=$HOME/etc/setenv.prp
setting() { sed -n "s/^$1=//p" "$P"; }
a=$(printf '0 cases.OnStudyDbReleased %s\nexit\n' "$*" | nc localhost "$(setting TASKMAN_PORT)" | tail -n 1)
[ "$a" = "OK 0" ] || { echo "onStudydbReleased.sh: Taskman answered [$a]" >&2; exit 1; }
