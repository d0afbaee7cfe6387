package net.melvono.tunnelingbase.Services;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Listens on protect_path in the app's data directory, the socket that ProcessFactory names to the
 * helper processes (pdnsd's protect line, ssr's -P). Each helper sends the descriptor of a socket
 * it is about to use; the socket is protected through the VpnService so that the helper's own
 * traffic bypasses the tunnel, and the helper gets one byte back: 0 when protected, 1 when not.
 */
public class VpnThread extends Thread {
    private final VpnService vpnService;
    private volatile boolean running = true;
    private volatile LocalServerSocket serverSocket;

    public VpnThread(VpnService vpnService) {
        super("VpnThread");
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        File path = new File(vpnService.getApplicationInfo().dataDir, "protect_path");
        // A socket file left by an earlier run would make the bind fail
        path.delete();
        try {
            LocalSocket localSocket = new LocalSocket();
            localSocket.bind(new LocalSocketAddress(path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
        } catch (IOException e) {
            Timber.d(e, "Unable to listen on %s", path.getAbsolutePath());
            return;
        }
        // terminate() may have run before the socket existed
        if (!running) {
            terminate();
            return;
        }
        while (running) {
            try {
                LocalSocket socket = serverSocket.accept();
                protectSocket(socket);
            } catch (IOException e) {
                if (running)
                    Timber.d(e);
            }
        }
    }

    private void protectSocket(LocalSocket socket) {
        try {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            // The descriptors arrive as ancillary data with this byte
            input.read();
            FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
            boolean protectedAll = fds != null && fds.length > 0;
            if (fds != null) {
                for (FileDescriptor fd : fds) {
                    // A duplicate refers to the same socket, and gives the int that protect takes
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
                    protectedAll &= vpnService.protect(pfd.getFd());
                    pfd.close();
                    try {
                        Os.close(fd);
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                }
            }
            output.write(protectedAll ? 0 : 1);
        } catch (IOException e) {
            Timber.d(e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void terminate() {
        running = false;
        if (serverSocket != null) {
            // close() alone does not wake a blocked accept(); shutting the socket down does
            try {
                Os.shutdown(serverSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
            } catch (Exception e) {
                Timber.d(e);
            }
            try {
                serverSocket.close();
            } catch (IOException e) {
                Timber.d(e);
            }
        }
    }
}
