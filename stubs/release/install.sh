#!/bin/bash
# Stand-in for the console application's installer (another product, not rebuilt here): run as root
# from its own folder with the console account as its one argument, it installs pritalio.jar and
# Console Mode under /opt/pritalio and records that account there.
set -eu
[ $# -eq 1 ] || { echo "Usage: install.sh ACCOUNT" >&2; exit 2; }
install -d /opt/pritalio
cp pritalio.jar /opt/pritalio/
cp -R console /opt/pritalio/
chmod 755 /opt/pritalio/console/pritalio-console
printf '%s\n' "$1" > /opt/pritalio/console-account
