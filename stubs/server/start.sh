#!/usr/bin/env bash
# Starts the stand-in back end (run as root): hosts-file lines, MariaDB with a fresh app database, the HTTPS server on 443.
set -euo pipefail
cd "$(dirname "$0")/../.."
ROOT=$(pwd)
DIR=$ROOT/stubs/server
DB_NAME=${DB_NAME:-streampat}
DB_USER=${DB_USER:-streampat}
DB_PASS=${DB_PASS:-streampat}
KEYSTORE_PASS=streampat
# Every host the app names for its back end, files and push; the certificate server.p12 covers the same names.
HOSTS="api.example audio-host.example audio-service.example backend.example cdn.example fcm.googleapis.com media-host.example
 media-server.example media.example music-api.example music-service.example music-share.example music.example service-host.example
 service.example songhub.example soundwave.example streaming.example tracks.example"
mkdir -p "$DIR/target"
# The intro video IntroVideoActivity plays (media.example/videos/introduction_video/...): a plain placeholder clip.
INTRO=$DIR/target/files/videos/introduction_video/Introduction_video.mp4
[ -f "$INTRO" ] || { mkdir -p "$(dirname "$INTRO")" && ffmpeg -v error -f lavfi -i color=c=navy:s=320x180:d=3 -pix_fmt yuv420p "$INTRO"; }

for h in $HOSTS; do
  grep -qE "^127\.0\.0\.1[[:space:]]+(.*[[:space:]])?${h//./\\.}([[:space:]]|$)" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done

if ! mysqladmin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (setsid mysqld_safe >/dev/null 2>&1 &)
  touch "$DIR/target/mariadb.started"
  for _ in $(seq 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysqladmin ping --silent >/dev/null 2>&1 || { echo "MariaDB did not start" >&2; exit 1; }

mysql -u root <<SQL
DROP DATABASE IF EXISTS \`$DB_NAME\`;
CREATE DATABASE \`$DB_NAME\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
ALTER USER '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASS';
ALTER USER '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASS';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
SQL
mysql -u root "$DB_NAME" < "$ROOT/db/schema.sql"

JAR=$DIR/target/stub-server.jar
if [ ! -f "$JAR" ] || [ -n "$(find "$DIR/src" "$DIR/pom.xml" -newer "$JAR" -print -quit)" ]; then
  mvn -q -f "$DIR/pom.xml" package
fi

if [ -f "$DIR/target/server.pid" ] && kill -0 "$(cat "$DIR/target/server.pid")" 2>/dev/null; then
  kill "$(cat "$DIR/target/server.pid")"
  sleep 1
fi
DB_HOST=127.0.0.1 DB_NAME=$DB_NAME DB_USER=$DB_USER DB_PASS=$DB_PASS KEYSTORE=$DIR/server.p12 KEYSTORE_PASS=$KEYSTORE_PASS \
  FILES_DIR=$DIR/target/files setsid nohup java -jar "$JAR" > "$DIR/target/server.log" 2>&1 < /dev/null &
echo $! > "$DIR/target/server.pid"

for _ in $(seq 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "stand-in server up on 443 (log: $DIR/target/server.log)"; exit 0; fi
  kill -0 "$(cat "$DIR/target/server.pid")" 2>/dev/null || break
  sleep 1
done
echo "stand-in server did not start, see $DIR/target/server.log" >&2
exit 1
