#!/usr/bin/env bash
# Заглушка (stand-in) прибора RS-485: пара псевдотерминалов socat, один конец - порт /dev/ttyUSB7 для
# программы, на другом работает stubs/DeviceStandIn.java. Остановка (TERM, Ctrl+C) убирает порт,
# и программа видит отключение, как при выдернутом кабеле.
# Запуск: bash stubs/device.sh [ID] [ФАЙЛ_ПРОШИВКИ]; порт можно сменить переменной PORT.
set -eu
id=${1:-1A2B3C4D}
firmware=${2:-device_firmware.bin}
port=${PORT:-/dev/ttyUSB7}
here=$(cd "$(dirname "$0")" && pwd)
peer=$(mktemp -u /tmp/device_standin.XXXXXX)

socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$peer" &
socat_pid=$!
device_pid=
trap 'kill $socat_pid $device_pid 2>/dev/null; exit 0' TERM INT EXIT
while [ ! -e "$peer" ]; do sleep 0.1; done
java "$here/DeviceStandIn.java" "$id" "$firmware" "$peer" &
device_pid=$!
wait $device_pid
