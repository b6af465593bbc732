#!/bin/bash
# Provisions one console, run as root by the deployer: bash provision.sh STAGING ADMIN PREFIX.
# STAGING holds release.zip, defaults.properties, admin-password and the delivered files/.
set -eu
staging=$1
admin=$2
prefix=$3
# The existing administrator removes STAGING afterwards without root, so all of it is handed back
# to STAGING's owner, whether or not provisioning succeeds.
trap 'chown -R --reference="$staging" "$staging"' EXIT
unzip -oq "$staging/release.zip" -d "$staging/release"
if ! id -u "$admin" >/dev/null 2>&1; then
    useradd --create-home --shell /bin/bash "$admin"
fi
usermod -aG sudo "$admin"
{ printf '%s:' "$admin"; head -n 1 "$staging/admin-password"; } | chpasswd
(cd "$staging/release/$prefix" && bash ./install.sh "$admin")
# The same home layout that the settings editor is given with --home and user.home.
home=$(getent passwd "$admin" | cut -d: -f6)
cp "$staging/defaults.properties" "$home/config.properties"
if [ -d "$staging/files" ]; then
    cp -R "$staging/files/." "$home/"
fi
chown -R "$admin:" "$home"
