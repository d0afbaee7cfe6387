package app.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTester {

    private String host;

    public PingTester(String host) {
        this.host = host;
    }

    private String runPing(String ip) {

        String str = "";

        try {
            // Sends one packet with a one-second deadline, and reads the output to the end before
            // destroying the process.
            Process p = Runtime.getRuntime().exec(new String[] {"/system/bin/ping", "-w", "1", "-c", "1", ip});
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String s;

            while ((s = reader.readLine()) != null) {
                stringBuilder.append(s);
                stringBuilder.append("\n");
            }

            p.destroy();
            reader.close();

            str = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    private double parseAverageLatency(String s) {

        Pattern packetInfo = Pattern.compile("1 packets transmitted, (.*) received, (.*)% packet loss, time (.*)ms");
        Pattern pingInfo = Pattern.compile("rtt min\\/avg\\/max\\/mdev = (.*)\\/(.*)\\/(.*)\\/(.*) ms");

        Matcher matcher = packetInfo.matcher(s);
        // Group 2 is the packet-loss percentage. Both 100 and a missing summary line yield -1.
        if (matcher.find()) {
            if (matcher.group(2).equals("100"))
                return -1;
        } else {
            return -1;
        }

        matcher = pingInfo.matcher(s);
        if (matcher.find()) {
            // Group 2 of the rtt line is the average, so "10.1/23.7/30.2/4.0" gives 23.7.
            return Double.parseDouble(matcher.group(2));
        }

        return -1;
    }

    public int measureLatency() {

        if (host.equals("127.0.0.1")) {
            Random r = new Random();
            // Yields a value from 100 to 149 inclusive.
            return r.nextInt(50 - 0) + 100;
        } else {

            String str = runPing(host);

            if (str.equals(""))
                return -1;

            double ms = parseAverageLatency(str);

            // The cast truncates, so 23.7 becomes 23, and -1 stays -1.
            return (int) ms;
        }
    }
}
