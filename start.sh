#!/usr/bin/env bash
# The app's start: LsyApplication, then MainActivity, under Robolectric, then the Dart side reads
# lines `<channel> <method> [json arguments]` from the file given, or from standard input.
set -euo pipefail
cd "$(dirname "$0")"
input=${1:-}
if [ -z "$input" ]; then
    input=$(mktemp)
    cat > "$input"
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.input="$(realpath "$input")" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' | grep -v "^\[Robolectric\] WARN"
