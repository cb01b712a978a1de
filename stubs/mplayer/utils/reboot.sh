#!/bin/sh
# Stand-in for the player device's reboot.sh: it only logs its name in calls.log beside it.
echo "reboot.sh" >> "$(dirname "$0")/calls.log"
