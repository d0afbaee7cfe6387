/*
 * Runs a loopback TCP relay. start binds a listener and launches an accept thread. Each accepted
 * client gets a relay thread, which opens a matching connection to the remote endpoint and starts
 * two pump threads that copy bytes each way. Every socket passes through track into openSockets,
 * so stop can close the listener and all live connections together. The running flag is set only
 * after a successful bind, and it gates both the accept loop and track.
 */
package app.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Telegram is pointed at 127.0.0.1:localPort (with the proxy secret, which Telegram itself uses);
 * each connection it opens there is relayed to server:port and back until the tunnel is stopped.
 */
public class MtProxyTunnel {
    private final int localPort;
    private final String server;
    private final int port;
    /**
     * Volatile because the accept, relay and pump threads read it while start and stop write it on
     * the caller's thread.
     */
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    /**
     * Guarded by its own monitor rather than the tunnel's, because relay and pump threads add and
     * remove entries while stop reads it.
     */
    private final List<Socket> openSockets = new ArrayList<>();

    public MtProxyTunnel(int localPort, String server, int port) {
        this.localPort = localPort;
        this.server = server;
        this.port = port;
    }

    public synchronized void start() {
        try {
            serverSocket = new ServerSocket();
            // Lets a restart bind the same port again while connections from an earlier tunnel on
            // it are still in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
        } catch (IOException e) {
            Timber.d(e, "Unable to listen on port %d", localPort);
            return;
        }
        running = true;
        new Thread(this::acceptConnections, "MtProxyTunnel-" + localPort).start();
    }

    public synchronized void stop() {
        // Clearing running first has two effects. The accept loop treats the exception from the
        // closed listener as expected and exits. track closes any socket created from here on
        // instead of adding it.
        running = false;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        List<Socket> sockets;
        synchronized (openSockets) {
            // The loop works on a copy because closeQuietly removes entries from openSockets.
            sockets = new ArrayList<>(openSockets);
        }
        for (Socket socket : sockets)
            closeQuietly(socket);
    }

    private void acceptConnections() {
        // A local copy, so this thread keeps accepting on the listener it was started for even if
        // a later start replaces serverSocket.
        ServerSocket listener = serverSocket;
        while (running) {
            try {
                Socket client = listener.accept();
                track(client);
                new Thread(() -> relay(client), "MtProxyTunnel-relay").start();
            } catch (IOException e) {
                // After stop, accept throws because the listener is closed; that exit is not
                // logged.
                if (running)
                    Timber.d(e);
            }
        }
    }

    /**
     * Connects to the remote proxy, then pumps each direction on its own thread.
     */
    private void relay(Socket client) {
        Socket remote = new Socket();
        // Tracked before connecting, so stop can reach it before the connection is made.
        track(remote);
        try {
            // No timeout is given, so the connect waits as long as the system allows.
            remote.connect(new InetSocketAddress(server, port));
        } catch (IOException e) {
            Timber.d(e, "Unable to reach %s:%d", server, port);
            closeQuietly(client);
            closeQuietly(remote);
            return;
        }
        new Thread(() -> pump(client, remote), "MtProxyTunnel-up").start();
        new Thread(() -> pump(remote, client), "MtProxyTunnel-down").start();
    }

    /**
     * Copies until either side closes; then both sockets are closed, which also ends the pump
     * going the other way.
     */
    private void pump(Socket from, Socket to) {
        // Data moves in chunks of at most 8192 bytes, and each chunk is flushed at once so small
        // messages are not held back.
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            // read returns -1 at end of stream, or throws once the opposite pump or stop has
            // closed a socket.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void track(Socket socket) {
        synchronized (openSockets) {
            // running is checked under the same lock stop takes to copy the list. A socket tracked
            // before that copy is in the list and gets closed; one tracked after it is closed
            // here, so no socket outlives a stop.
            if (running)
                openSockets.add(socket);
            else
                closeQuietly(socket);
        }
    }

    private void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (openSockets) {
            // Keeps the list to live sockets only; removing a socket that was never added changes
            // nothing.
            openSockets.remove(socket);
        }
    }
}
