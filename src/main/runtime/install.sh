#!/bin/sh
# Prepares a MelleVex installation directory (the user.home of Taskman and the tools).
# usage: install.sh <home> [<classes dir>]      (classes default: <repo>/target/classes)
# Idempotent: writes <home>/etc/setenv.prp from src/main/runtime/setenv.prp, creates the
# directories the settings name, copies the shipped configuration files, the product
# scripts (<home>/bin) and the native libraries (<home>/lib).
set -e
[ -n "$1" ] || { echo "usage: $0 <home> [<classes dir>]" >&2; exit 2; }
RT=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
HOME_DIR=$(cd "$1" && pwd)
CLASSES=${2:-$RT/../../../target/classes}
mkdir -p "$CLASSES"
CLASSES=$(cd "$CLASSES" && pwd)

subst() { sed -e "s|@HOME@|$HOME_DIR|g" -e "s|@CLASSES@|$CLASSES|g" "$1" > "$2"; }

mkdir -p "$HOME_DIR/etc"
subst "$RT/setenv.prp" "$HOME_DIR/etc/setenv.prp"
setting() { sed -n "s/^$1=//p" "$HOME_DIR/etc/setenv.prp"; }

# directories named by the settings
for k in CONF VAR TMP RUN LOCK_VAR REFCOUNT_VAR TASKD_CPU_QUEUE TASKD_NET_QUEUE ARCHIVE_VAR \
         DICOM_VAR DCMTK_VAR HL7_VAR HL7_VMD_DIR IFACE_VAR PRIOR_VAR CHECKINTEGRITY_VAR \
         SCHEDULER_CONFIG DATA IMAGE_DATA IMAGE_TMP REPOSITORY_DICOM_DATA REPOSITORY_PROCESSED \
         REPOSITORY_CACHE STUDY_DATA USERS_DATA MAIN_DATA REPORT_TEMPLATE ATTACHMENT_DATA \
         DOWNLOAD_HOME ARCHIVE_DIR ARCHIVE_TEMPDIR; do
  mkdir -p "$(setting $k)"
done
for q in TASKD_CPU_QUEUE TASKD_NET_QUEUE; do
  mkdir -p "$(setting $q)/.failed" "$(setting $q)/.suspended"
done
mkdir -p "$(setting MAIN_DATA)/messages" "$(setting DOWNLOAD_HOME)/plugins" \
         "$(setting TMP)/obsolete" "$(setting TMP)/obsoleted" "$(setting VAR)/srbackup" \
         "$HOME_DIR/bin" "$HOME_DIR/lib"

# shipped settings files (machine-specific paths filled in)
for f in "$RT"/conf/*; do subst "$f" "$(setting CONF)/$(basename "$f")"; done
(cd "$RT/var" && find . -type f) | while read -r f; do
  mkdir -p "$(dirname "$(setting VAR)/$f")"
  subst "$RT/var/$f" "$(setting VAR)/$f"
done

# product scripts; the task-class package is the basename of CASES_HOME / DOTCOM_HOME
for f in "$RT"/bin/*; do
  [ -f "$f" ] || continue
  cp "$f" "$HOME_DIR/bin/" && chmod +x "$HOME_DIR/bin/$(basename "$f")"
done
ln -sfn bin "$HOME_DIR/cases"
ln -sfn bin "$HOME_DIR/dotcom"

# native libraries built by Maven
for f in "$CLASSES"/mellevex/util/*.so; do
  if [ -f "$f" ]; then cp "$f" "$HOME_DIR/lib/"; fi
done
echo "MelleVex installed in $HOME_DIR (classes $CLASSES)"
