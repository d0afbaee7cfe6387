package net.melvono.tunnelingbase.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTools {

    private String mHost;

    public PingTools(String host) {
        mHost = host;
    }

    public int ping() {
        // The recommended-server placeholder has no real host, so a simulated latency is reported
        if (mHost.equals("127.0.0.1")) {
            // nextInt(50) yields 0 to 49, so the simulated value always falls between 100 and 149
            // ms.
            return new Random().nextInt(50) + 100;
        }
        String pingResult;
        pingResult = doPing(mHost);
        // doPing returns an empty string only when starting or reading the process throws.
        if (pingResult.equals(""))
            return -1;
        // The cast truncates, so an average of 12.7 ms is reported as 12, and parsePing's -1.0
        // becomes -1.
        return (int) parsePing(pingResult);
    }

    private String doPing(String host) {
        try {
            // "-c 1" sends a single packet and "-w 1" limits the run to one second. Passing an
            // argument array means the host is handed to ping as one argument, not parsed by a
            // shell.
            Process mIpProcess = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-w", "1", "-c", "1", host});
            BufferedReader in = new BufferedReader(new InputStreamReader(mIpProcess.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String ipLine;
            while ((ipLine = in.readLine()) != null) {
                builder.append(ipLine).append("\n");
            }
            mIpProcess.destroy();
            in.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private double parsePing(String pingOutput) {
        Pattern pattern1 = Pattern.compile("1 packets transmitted, (.*) received, (.*)% packet loss, time (.*)ms");
        Pattern pattern2 = Pattern.compile("rtt min\\/avg\\/max\\/mdev = (.*)\\/(.*)\\/(.*)\\/(.*) ms");
        Matcher m1 = pattern1.matcher(pingOutput);
        Matcher m2;
        if (m1.find()) {
            // Group 2 is the loss percentage; at "100" ping prints no rtt line, so there is no
            // average to read.
            if (m1.group(2).equals("100"))
                return -1;
            m2 = pattern2.matcher(pingOutput);
            if (m2.find()) {
                // Group 2 of the rtt line is the average, e.g. "rtt min/avg/max/mdev =
                // 10.1/12.7/15.0/2.1 ms" gives 12.7.
                return Double.parseDouble(m2.group(2));
            }
            return -1;
        } else {
            return -1;
        }
    }
}
