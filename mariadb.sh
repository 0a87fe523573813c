#!/bin/bash
# Installs MariaDB from Debian's packages when it is missing, starts it on loopback and loads
# src/main/resources/mysql.sql into the databases appcounter and appcounter_test, user appcounter,
# password appcounter.
# Safe to run again.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	setsid mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadbd.log 2>&1 < /dev/null &
	for i in $(seq 60); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb -e "CREATE USER IF NOT EXISTS 'appcounter'@'localhost' IDENTIFIED BY 'appcounter'"
# appcounter_test is the tests' own
for db in appcounter appcounter_test; do
	mariadb -e "CREATE DATABASE IF NOT EXISTS $db; GRANT ALL ON $db.* TO 'appcounter'@'localhost'"
	mariadb $db < src/main/resources/mysql.sql
done
