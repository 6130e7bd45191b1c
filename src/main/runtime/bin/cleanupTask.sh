#!/bin/sh
# cleanupTask.sh - removes a queued task file; the line of a .class task is first sent to Taskman as "cleanup <line>", so that the references the task holds are released.
# usage: cleanupTask.sh <task file>   (environment: HOME = the installation)
# exit 0: the file is gone; 1: Taskman did not answer OK 0 to the cleanup, or the file could not be deleted; 2: usage
P=$HOME/etc/setenv.prp
setting() { sed -n "s/^$1=//p" "$P"; }
[ $# -eq 1 ] || { echo "usage: cleanupTask.sh <task file>" >&2; exit 2; }
case $1 in
  *.class)
    if [ -f "$1" ]; then
      a=$(printf 'cleanup %s\nexit\n' "$(cat "$1")" | nc localhost "$(setting TASKMAN_PORT)" | tail -n 1)
      [ "$a" = "OK 0" ] || { echo "cleanupTask.sh: Taskman answered [$a] to the cleanup of $1" >&2; exit 1; }
    fi ;;
esac
rm -f "$1"
[ ! -e "$1" ]
