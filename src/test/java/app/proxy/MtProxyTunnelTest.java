/*
 * Runs MtProxyTunnel between a free local port and an in-process echo server. It checks that bytes
 * written by clients come back unchanged, that two connections work side by side, and that stop()
 * ends open connections and the listener. Each test builds its own tunnel. The @After step stops
 * that tunnel and closes the echo server, which also ends the echo server's accept loop.
 */
package app.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The local relay of the MTSpeed mode, in front of an echo server standing for the proxy. */
public class MtProxyTunnelTest {
    private ServerSocket echo;
    private MtProxyTunnel tunnel;
    private int localPort;

    @Before
    public void startEchoServer() throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back with getLocalPort.
        echo = new ServerSocket(0);
        // Each accepted peer gets its own thread that copies its input to its output until the
        // peer closes, so several connections echo at once. The accept loop exits once close()
        // makes isClosed true; the IOException thrown by that close is swallowed.
        new Thread(() -> {
            while (!echo.isClosed()) {
                try {
                    Socket peer = echo.accept();
                    new Thread(() -> {
                        try (Socket s = peer) {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException ignored) {
                }
            }
        }).start();
        // Opening and closing a socket at once yields a free port for the tunnel to bind later.
        // This only holds if nothing else claims the port in between.
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
    }

    @After
    public void stopAll() throws IOException {
        // tunnel stays null when a test fails before creating it.
        if (tunnel != null) tunnel.stop();
        echo.close();
    }

    @Test
    public void bytesGoThroughBothWaysAndStopClosesListenerAndConnections() throws Exception {
        tunnel = new MtProxyTunnel(localPort, "127.0.0.1", echo.getLocalPort());
        tunnel.start();
        // Seed 7 gives the same 100 000 bytes on every run, and that size is large enough that
        // writing and reading have to overlap.
        byte[] payload = new byte[100_000];
        new Random(7).nextBytes(payload);

        Socket client = new Socket("127.0.0.1", localPort);
        client.setSoTimeout(5000);
        Socket second = new Socket("127.0.0.1", localPort);
        second.setSoTimeout(5000);
        OutputStream out = client.getOutputStream();
        // The write runs on its own thread so that readFully can drain the echo as it arrives.
        // Writing this much on the reading thread could block once the socket buffers fill.
        new Thread(() -> {
            try {
                out.write(payload);
            } catch (IOException ignored) {
            }
        }).start();
        byte[] back = new byte[payload.length];
        new DataInputStream(client.getInputStream()).readFully(back);
        assertArrayEquals(payload, back);
        // The second connection was opened before the bulk transfer; the ping shows the tunnel
        // kept it separate and still live.
        second.getOutputStream().write("ping".getBytes());
        byte[] pong = new byte[4];
        new DataInputStream(second.getInputStream()).readFully(pong);
        assertEquals("ping", new String(pong));

        tunnel.stop();
        // After stop(), a read on each client must report end of stream or a reset, and readOrEnd
        // maps both to -1.
        assertEquals(-1, readOrEnd(client.getInputStream()));
        assertEquals(-1, readOrEnd(second.getInputStream()));
        // A late connection counts as refused if connecting or writing throws, or if its first
        // read reports the end.
        boolean refused = false;
        try (Socket late = new Socket("127.0.0.1", localPort)) {
            late.setSoTimeout(2000);
            late.getOutputStream().write(1);
            refused = readOrEnd(late.getInputStream()) == -1;
        } catch (IOException e) {
            refused = true;
        }
        assertTrue(refused);
    }

    @Test
    public void aClientIsClosedWhenTheProxyCannotBeReached() throws Exception {
        // The port is bound and released, so nothing listens on it and the tunnel's outbound
        // connect is refused.
        int deadPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            deadPort = closed.getLocalPort();
        }
        tunnel = new MtProxyTunnel(localPort, "127.0.0.1", deadPort);
        tunnel.start();
        try (Socket client = new Socket("127.0.0.1", localPort)) {
            client.setSoTimeout(5000);
            // The tunnel is expected to close the accepted client when it cannot reach the proxy,
            // so the read ends rather than timing out after 5 seconds.
            assertEquals(-1, readOrEnd(client.getInputStream()));
        }
    }

    /** A closed or reset connection both read as the end. */
    private static int readOrEnd(InputStream in) throws IOException {
        // A read timeout is a SocketTimeoutException, which is not a SocketException, so it
        // propagates and fails the test instead of passing as the end.
        try {
            return in.read();
        } catch (SocketException reset) {
            return -1;
        }
    }
}
