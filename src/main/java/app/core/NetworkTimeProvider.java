/*
 * Supplies the current time in milliseconds, preferring an NTP server and falling back to the
 * device clock. A lazily created single instance hands out a Future that runs the query on a
 * background thread, and callers block on get() for the value.
 */
package app.core;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NetworkTimeProvider {

    private static NetworkTimeProvider instance;

    public static NetworkTimeProvider getInstance() {
        if (instance == null) {
            instance = new NetworkTimeProvider();
        }
        return instance;
    }

    private NetworkTimeProvider() {
    }

    public Future<Long> fetchNetworkTimeAsync() {
        // A new single-thread executor is created on every call.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        return executorService.submit(NetworkTimeProvider::queryNtpTime);
    }

    // Falls back to the device clock when the NTP request fails
    private static Long queryNtpTime() {
        NTPUDPClient cl = new NTPUDPClient();
        // Limits the wait for an NTP reply to 2000 ms.
        cl.setDefaultTimeout(2000);

        try {
            // The host comes from a system property and defaults to the public NTP pool. The
            // server's transmit timestamp is taken as the current time.
            TimeInfo response = cl.getTime(InetAddress.getByName(System.getProperty("speedvpn.ntp", "pool.ntp.org")));
            response.computeDetails();
            return response.getMessage().getTransmitTimeStamp().getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

}
