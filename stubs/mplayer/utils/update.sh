#!/bin/sh
# Stand-in for the player device's update.sh: it only logs its name in calls.log beside it.
echo "update.sh" >> "$(dirname "$0")/calls.log"
