package net.melvono.tunnelingbase.Services;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of VpnService.Builder that Robolectric lacks: Android parses numeric addresses
 * with a libcore call the JVM hasn't (here the JVM parses them and Android's own InetAddress
 * overloads run), asks the package service, which Robolectric hasn't, about each app (on Android
 * 15 an unknown app passes too), and, once the user has consented, hands establish() the TUN
 * descriptor (here a file in the cache folder stands for the TUN device; its number is read from
 * /proc and it is closed as a stream, as Robolectric's own getFd and close need java.io opened to
 * reflection).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) {
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        reflector(BuilderReflector.class, builder).establish();
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        tun.createNewFile();
        ParcelFileDescriptor opened = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        return new ParcelFileDescriptor(opened) {
            @Override
            public void close() throws IOException {
                new FileInputStream(opened.getFileDescriptor()).close();
            }

            @Override
            public int getFd() {
                File[] open = new File("/proc/self/fd").listFiles();
                for (File fd : open == null ? new File[0] : open) {
                    try {
                        if (Files.readSymbolicLink(fd.toPath()).toString().equals(tun.getAbsolutePath())) {
                            return Integer.parseInt(fd.getName());
                        }
                    } catch (IOException ignored) {
                    }
                }
                return -1;
            }
        };
    }

    @ForType(VpnService.Builder.class)
    interface BuilderReflector {
        @Direct
        ParcelFileDescriptor establish();
    }
}
