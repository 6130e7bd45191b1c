#!/bin/sh
# createselfid.sh - writes $CONF/serverid.cfg (SELF_SERVER_ID = this server's AE title, the ID its peers give it in their Target table).
# usage: createselfid.sh      (environment: HOME = the installation; DotcomConfig runs it when serverid.cfg is missing)
P=$HOME/etc/setenv.prp
setting() { sed -n "s/^$1=//p" "$P"; }
AE=$(sed -n 's/^AE_TITLE="\{0,1\}\([^"]*\)"\{0,1\}$/\1/p' "$(setting DICOM_VAR)/pb-scp.cfg" 2>/dev/null)
echo "SELF_SERVER_ID=\"${AE:-$(setting DICOM_AE_TITLE)}\"" > "$(setting CONF)/serverid.cfg"
