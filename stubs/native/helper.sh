#!/bin/sh
# Stand-in for the app's native helpers (ss-local, ss-tunnel, ssr, pdnsd, stunnel, tun2socks), which
# belong to the phone build; each lib*.so here links to this script. No packets move. It writes its
# pid to the pid file that its command line (-f, --pid) or config (pid_file, pid) names, holding a
# lock on it, so that a second start with the same pid file ends at once, as its port would be taken.
# tun2socks takes the TUN descriptor hand-off on --sock-path. It runs until it is killed or the
# process that started it is gone.
while [ $# -gt 0 ]; do
  case "$1" in
    -f|--pid) pid=$2; shift ;;
    -c) conf=$2; shift ;;
    --sock-path) sock=$2; shift ;;
    *.conf) conf=$1 ;;
  esac
  shift
done
[ -z "$pid" ] && [ -n "$conf" ] && pid=$(sed -n 's/^ *pid\(_file\)\? *= *"\?\([^";]*\)"\?;\?$/\2/p' "$conf")
if [ -n "$pid" ]; then
  exec 9>>"$pid"
  flock -n 9 || exit 1
  echo $$ > "$pid"
fi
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
