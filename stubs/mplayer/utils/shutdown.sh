#!/bin/sh
# Stand-in for the player device's shutdown.sh: it only logs its name in calls.log beside it.
echo "shutdown.sh" >> "$(dirname "$0")/calls.log"
