#!/bin/sh
# Stand-in for the player device's stop.sh: it only logs its name in calls.log beside it.
echo "stop.sh" >> "$(dirname "$0")/calls.log"
