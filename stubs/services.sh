#!/usr/bin/env bash
# Starts the services the provider needs on this machine, where they are not running: MariaDB, Redis, RabbitMQ
# (Debian packages, installed first where missing) and the MongoDB stand-in (stubs/mongo). Idempotent; returns when
# all four accept connections. What it starts writes to log files under stubs/.run/, never to the terminal.
# `stubs/services.sh stop` stops what an earlier call started (and nothing else).
set -u
here=$(cd "$(dirname "$0")" && pwd)
run="$here/.run"
mkdir -p "$run"
started="$run/started"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() { # port name seconds
	local i
	for ((i = 0; i < $3; i++)); do up "$1" && return 0; sleep 1; done
	echo "services.sh: $2 did not come up on port $1" >&2
	return 1
}

install_if_missing() { # command package
	command -v "$1" >/dev/null 2>&1 && return 0
	[ -x "/usr/sbin/$1" ] && return 0
	{ apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$2"; } >>"$run/apt.log" 2>&1
}

if [ "${1:-}" = "stop" ]; then
	[ -f "$started" ] || exit 0
	while read -r what <&3; do
		case "$what" in
			mariadb) mariadb-admin -uroot shutdown >/dev/null 2>&1 ;;
			redis) redis-cli -h 127.0.0.1 shutdown nosave >/dev/null 2>&1 ;;
			rabbitmq) rabbitmqctl stop >/dev/null 2>&1 ;;
			mongo) [ -f "$run/mongo.pid" ] && kill -- -"$(cat "$run/mongo.pid")" 2>/dev/null ;;
		esac
	done 3<"$started"
	rm -f "$started" "$run/mongo.pid"
	exit 0
fi

if ! up 3306; then
	install_if_missing mariadbd mariadb-server
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd >>"$run/mariadb.log" 2>&1
	echo mariadb >>"$started"
fi
if ! up 6379; then
	install_if_missing redis-server redis-server
	redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no --logfile "$run/redis.log" >/dev/null 2>&1
	echo redis >>"$started"
fi
if ! up 5672; then
	install_if_missing rabbitmq-server rabbitmq-server
	rabbitmq-server -detached >>"$run/rabbitmq.log" 2>&1
	echo rabbitmq >>"$started"
fi
if ! up 27017; then
	setsid bash -c "echo \$\$ > '$run/mongo.pid'; exec mvn -B -q -f '$here/mongo/pom.xml' compile exec:java" \
		</dev/null >>"$run/mongo.log" 2>&1 &
	echo mongo >>"$started"
fi

wait_for 3306 MariaDB 120 && wait_for 6379 Redis 60 && wait_for 5672 RabbitMQ 180 && wait_for 27017 MongoDB-stand-in 300
