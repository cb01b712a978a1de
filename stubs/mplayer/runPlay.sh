#!/bin/sh
# Stand-in for the player device's runPlay.sh, which starts the video player on ./playlist:
# it only logs its name and the playlist's lines in calls.log beside it.
{ echo "runPlay.sh"; cat playlist 2>/dev/null; } >> "$(dirname "$0")/calls.log"
