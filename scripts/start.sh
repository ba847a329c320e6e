#!/usr/bin/env bash
# The start (run as root): the stand-in back end with a few seeded songs, then the app under Robolectric, from its launcher
# activity to Main and its four tabs (com.brabenia.streampat.Launcher); a screenshot of each screen goes to target/screens/.
# Extra arguments go to Maven (e.g. -o).
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh
mysql -u root "${DB_NAME:-streampat}" < db/seed.sql
F=stubs/server/target/files
mkdir -p $F/track_images $F/profile_pictures $F/tracks/full_tracks $F/tracks/previews
gen() { ffmpeg -hide_banner -loglevel error -y -f lavfi -i "$1" "${@:2}"; }
for s in 1:0xE65100:330 2:0x1565C0:440 3:0x2E7D32:550; do
  IFS=: read -r n colour tone <<< "$s"
  gen color=c=$colour:s=300x300 -frames:v 1 $F/track_images/seed_$n.png
  gen sine=frequency=$tone:duration=30 $F/tracks/full_tracks/seed_$n.mp3
  cp $F/tracks/full_tracks/seed_$n.mp3 $F/tracks/previews/
done
gen color=c=0xAD1457:s=200x200 -frames:v 1 $F/profile_pictures/seed_amara.png
gen color=c=0x00838F:s=200x200 -frames:v 1 $F/profile_pictures/seed_jonte.png
rm -rf target/screens
mvn -B "$@" test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
ls target/screens
