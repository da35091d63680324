#!/usr/bin/env bash
# Installs MariaDB where it is missing, starts it without systemd, and (re)creates the client's database
# from db/schema.sql and db/seed.sql. Safe to run again; the database is dropped and loaded anew,
# unless DB_KEEP=1 and it already exists.
# Settings: DB_NAME, DB_USER, DB_PASSWORD, DB_HOST, DB_PORT (defaults wbs, wbs, wbs, 127.0.0.1, 3306).
set -euo pipefail

DB_NAME="${DB_NAME:-wbs}"
DB_USER="${DB_USER:-wbs}"
DB_PASSWORD="${DB_PASSWORD:-wbs}"
DB_HOST="${DB_HOST:-127.0.0.1}"
DB_PORT="${DB_PORT:-3306}"
# No strict mode, no ONLY_FULL_GROUP_BY, zero dates allowed: the client's SQL needs all three.
SQL_MODE="NO_ENGINE_SUBSTITUTION"
DIR="$(cd "$(dirname "$0")" && pwd)"

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends mariadb-server
fi

# Settings kept for every later start of the server.
printf '[mysqld]\nbind-address = %s\nport = %s\nsql_mode = %s\n' "$DB_HOST" "$DB_PORT" "$SQL_MODE" \
    > /etc/mysql/mariadb.conf.d/99-wbs.cnf

if ! mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    if ! service mariadb start >/dev/null 2>&1; then
        (setsid mysqld_safe >/dev/null 2>&1 < /dev/null &)
    fi
    for _ in $(seq 1 60); do
        mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
    mysqladmin --protocol=socket -uroot ping >/dev/null
fi

if [ "${DB_KEEP:-0}" = 1 ] && [ -n "$(mysql --protocol=socket -uroot -Nse "SHOW DATABASES LIKE '$DB_NAME'")" ]; then
    exit 0
fi

# The ERP keeps one database per company, named <company>_rp: the admin screens list the companies
# from these names, so the seed's company DEMO gets one.
mysql --protocol=socket -uroot <<SQL
CREATE DATABASE IF NOT EXISTS demo_rp;
SET GLOBAL sql_mode = '$SQL_MODE';
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
ALTER USER '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
ALTER USER '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$DB_NAME%\`.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT SELECT ON demo_rp.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
DROP DATABASE IF EXISTS \`$DB_NAME\`;
CREATE DATABASE \`$DB_NAME\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
SQL

mysql --protocol=socket -uroot "$DB_NAME" < "$DIR/schema.sql"
mysql --protocol=socket -uroot "$DB_NAME" < "$DIR/seed.sql"

# The client's user reaches the database over TCP.
mysql -h "$DB_HOST" -P "$DB_PORT" -u "$DB_USER" -p"$DB_PASSWORD" "$DB_NAME" \
    -e "SELECT COUNT(*) AS tables_loaded FROM information_schema.tables WHERE table_schema = DATABASE()"
