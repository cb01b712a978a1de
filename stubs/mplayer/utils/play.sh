#!/bin/sh
# Stand-in for the player device's play.sh: it only logs its name in calls.log beside it.
echo "play.sh" >> "$(dirname "$0")/calls.log"
