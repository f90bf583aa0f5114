#!/usr/bin/env bash
# Unpacks each AAR's classes.jar in folder $1 into the class folder $2 (Maven puts no AAR on a class path).
set -euo pipefail
mkdir -p "$2"
shopt -s nullglob
for aar in "$1"/*.aar; do
  tmp=$(mktemp -d)
  if unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null; then
    unzip -q -o "$tmp/classes.jar" -d "$2" -x 'META-INF/*'
  fi
  rm -rf "$tmp"
done
