#!/usr/bin/env bash
# Starts the local PostGIS base ocltdata on localhost:5432 (trust login) and loads the sample table.
# Run as root; installs PostgreSQL and PostGIS from Debian's packages when missing.
set -e
cd "$(dirname "$0")"
if ! ls /usr/share/postgresql/*/contrib/postgis-*/legacy.sql >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-postgis
fi
LEGACY=$(ls /usr/share/postgresql/*/contrib/postgis-*/legacy.sql | sort -V | tail -1)
V=$(echo "$LEGACY" | cut -d/ -f5)
BIN=/usr/lib/postgresql/$V/bin
D=/var/lib/postgresql/ocltdata
if [ ! -f $D/PG_VERSION ]; then
	install -d -o postgres -g postgres $D
	su postgres -c "$BIN/initdb -A trust -U postgres -D $D" >/dev/null
fi
if ! $BIN/pg_isready -q -h localhost -p 5432; then
	# A server killed with an earlier session leaves its lock files, whose pid may now be another process or a zombie;
	# only a postmaster of this data directory that runs but does not answer is stopped
	P=$(head -1 $D/postmaster.pid 2>/dev/null || true)
	case "$(ps -o args= -p "${P:-0}")" in *"-D $D "*) su postgres -c "$BIN/pg_ctl stop -m fast -D $D";; esac
	rm -f $D/postmaster.pid /tmp/.s.PGSQL.5432.lock
	su postgres -c "$BIN/pg_ctl start -w -D $D -l $D/log -o '-p 5432 -k /tmp'"
fi
export PGOPTIONS="-c client_min_messages=warning"
PSQL="psql -q -h localhost -U postgres -v ON_ERROR_STOP=1"
$PSQL -tAc "SELECT 1 FROM pg_database WHERE datname='ocltdata'" | grep -q 1 || $PSQL -c "CREATE DATABASE ocltdata"
$PSQL -d ocltdata -c "CREATE EXTENSION IF NOT EXISTS postgis"
$PSQL -d ocltdata -tAc "SELECT 1 FROM pg_proc WHERE proname='centroid'" | grep -q 1 || $PSQL -d ocltdata -f "$LEGACY" >/dev/null
$PSQL -d ocltdata -f brapan_rgr92.sql
