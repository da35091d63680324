#!/bin/sh
# Run by the program after it has downloaded a new version of itself into upd/: unpacks each package
# there (a zip of the program's files) over the program's folder.
cd "$(dirname "$0")" || exit 1
for f in upd/*.zip; do
    [ -f "$f" ] && jar xf "$f"
done
