#!/usr/bin/env bash
# Stand-in release of the program in nbfi.dat: bash stubs/release.sh VERSION DIR writes DIR/nbfi.dat
# (stubs/nbfi/NbfiConsole.java, its manifest naming product NBFI, branch CHECKLISTS and VERSION)
# and DIR/nbfi_VERSION.zip with that nbfi.dat at its root, as the update server hands it out.
set -euo pipefail
version=$1
mkdir -p "$2"
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
javac -d "$build/classes" "$(dirname "$0")/nbfi/NbfiConsole.java"
printf 'Main-Class: nbfi.NbfiConsole\nImplementation-Title: NBFI\nImplementation-Vendor: CHECKLISTS\nImplementation-Version: %s\n' \
	"$version" >"$build/manifest"
jar cfm "$2/nbfi.dat" "$build/manifest" -C "$build/classes" .
jar cfM "$2/nbfi_$version.zip" -C "$2" nbfi.dat
