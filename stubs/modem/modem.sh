#!/bin/sh
# Stand-in for a GSM modem on a serial port: socat makes a pty pair, <folder>/<PORT> (the name
# the server gets in DEVICE_LOCAL_COM_PORT and -Dgnu.io.rxtx.SerialPorts) links to one end, and
# responder.py answers the AT commands on the other end and logs calls and SMS to <log>.
# Usage: modem.sh <server working folder> [PORT, default COM3] [log, default <folder>/logs/modem.log]
#        [ATD answer, default OK]
# Runs in the foreground until killed; the links are removed on exit.
dir=$(cd "${1:?usage: modem.sh <folder> [PORT] [log] [ATD answer]}" && pwd)
port=${2:-COM3}
log=${3:-$dir/logs/modem.log}
mkdir -p "$(dirname "$log")"
here=$(cd "$(dirname "$0")" && pwd)
socat pty,raw,echo=0,link="$dir/$port" pty,raw,echo=0,link="$dir/.$port.modem" &
socat_pid=$!
trap 'kill $socat_pid $resp_pid 2>/dev/null; rm -f "$dir/$port" "$dir/.$port.modem"; exit 0' INT TERM EXIT
while [ ! -e "$dir/.$port.modem" ] || [ ! -e "$dir/$port" ]; do sleep 0.1; done
python3 "$here/responder.py" "$dir/.$port.modem" "$log" ${4:+"$4"} &
resp_pid=$!
wait $resp_pid
