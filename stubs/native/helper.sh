#!/bin/sh
# The app's native helpers, which belong to the phone build; each lib*.so here links to this script.
# libss-local.so, libss-tunnel.so and libstunnel.so run Debian's ss-local and ss-tunnel
# (shadowsocks-libev) and stunnel (stunnel4) with the app's arguments and config, in the
# foreground: ss-local and ss-tunnel without -f, stunnel with foreground = yes. libssr.so,
# libpdnsd.so and libtun2socks.so are stand-ins that move no packets (no package serves
# ShadowsocksR or pdnsd, and tun2socks needs the phone's TUN descriptor); tun2socks takes the
# descriptor hand-off on --sock-path. Each writes its pid to the pid file that its command line
# (-f, --pid) or config (pid_file, pid) names, holding a lock on it, so that a second start with
# the same pid file ends at once, and ends when it is killed or the process that started it ends.
name=$(basename "$0" .so)
name=${name#lib}
n=$#
while [ $n -gt 0 ]; do
  case "$1" in
    -f|--pid) pid=$2; shift 2; n=$((n - 2)); continue ;;
    -c) conf=$2 ;;
    --sock-path) sock=$2 ;;
    *.conf) conf=$1 ;;
  esac
  set -- "$@" "$1"
  shift
  n=$((n - 1))
done
[ -z "$pid" ] && [ -n "$conf" ] && pid=$(sed -n 's/^ *pid\(_file\)\? *= *"\?\([^";]*\)"\?;\?$/\2/p' "$conf")
if [ -n "$pid" ]; then
  exec 9>>"$pid"
  flock -n 9 || exit 1
  echo $$ > "$pid"
fi
case $name in
  ss-local|ss-tunnel|stunnel)
    # A watcher outside the app's process tree ends the program once the app's process is gone.
    app=$PPID self=$$
    ( (while kill -0 $app && kill -0 $self; do sleep 1; done; kill $self) 9>&- >/dev/null 2>&1 & )
    [ $name = stunnel ] || exec "$name" "$@"
    exec stunnel -fd 0 <<EOF
foreground = yes
$(cat "$conf")
EOF
    ;;
esac
[ -n "$sock" ] && exec python3 -c '
import os, socket, sys
server = socket.socket(socket.AF_UNIX)
# bound from its folder: a socket path holds at most 107 bytes
os.chdir(os.path.dirname(sys.argv[1]))
server.bind(os.path.basename(sys.argv[1]))
server.listen(1)
server.settimeout(1)
while os.getppid() == int(sys.argv[2]):
    try:
        client = server.accept()[0]
        client.recv(1)
        client.close()
    except socket.timeout:
        pass
' "$sock" "$PPID"
exec tail -f /dev/null --pid="$PPID"
