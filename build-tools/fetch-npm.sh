#!/usr/bin/env bash
# Fetches one file of a package from the npm registry into the build (not committed):
#   fetch-npm.sh <package@version> <path inside the package> <destination>
# Nothing is fetched when the destination is already there.
set -euo pipefail
[ -s "$3" ] && exit 0
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
(cd "$tmp" && npm pack "$1" --silent >/dev/null)
tar -xmzf "$tmp"/*.tgz -C "$tmp" "package/$2"
mkdir -p "$(dirname "$3")"
mv "$tmp/package/$2" "$3"
