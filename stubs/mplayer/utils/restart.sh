#!/bin/sh
# Stand-in for the player device's restart.sh: it only logs its name in calls.log beside it.
echo "restart.sh" >> "$(dirname "$0")/calls.log"
