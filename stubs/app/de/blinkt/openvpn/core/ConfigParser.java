// Stand-in for the OpenVPN engine's config reader (ics-openvpn), written from this app's calls.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/** Reads an .ovpn text (one option a line, inline blocks such as &lt;ca&gt;...&lt;/ca&gt;) into a VpnProfile. */
public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Each option name with the arguments of every line that gives it (the name first). */
    private final Map<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                String inner;
                while (!("</" + tag + ">").equals(inner = in.readLine())) {
                    if (inner == null) {
                        throw new ConfigParseError("No closing tag for <" + tag + ">");
                    }
                    body.append(inner).append('\n');
                }
                addOption(Arrays.asList(tag, body.toString()));
            } else {
                // Splits at white space only, so a quoted argument containing spaces becomes
                // several arguments; ics-openvpn's parser keeps quoted arguments whole.
                addOption(Arrays.asList(line.split("\\s+")));
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        // Only the last remote line is used; ics-openvpn keeps each remote line as a separate
        // connection entry.
        List<String> remote = last("remote");
        if (remote == null || remote.size() < 2) {
            throw new ConfigParseError("No remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.serverName = remote.get(1);
        profile.serverPort = remote.size() > 2 ? remote.get(2) : argument("port", "1194");
        try {
            int port = Integer.parseInt(profile.serverPort);
            if (port < 1 || port > 65535) {
                throw new ConfigParseError("Bad port " + profile.serverPort);
            }
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port " + profile.serverPort);
        }
        String proto = remote.size() > 3 ? remote.get(3) : argument("proto", "udp");
        if (!proto.startsWith("udp") && !proto.startsWith("tcp")) {
            throw new ConfigParseError("Unknown protocol " + proto);
        }
        profile.useUdp = proto.startsWith("udp");
        profile.authUserPass = options.containsKey("auth-user-pass");
        profile.caCert = argument("ca", null);
        profile.clientCert = argument("cert", null);
        profile.clientKey = argument("key", null);
        return profile;
    }

    private void addOption(List<String> args) {
        List<List<String>> lines = options.get(args.get(0));
        if (lines == null) {
            lines = new ArrayList<>();
            options.put(args.get(0), lines);
        }
        lines.add(args);
    }

    /** A later line for the same option overrides an earlier one. */
    private List<String> last(String option) {
        List<List<String>> lines = options.get(option);
        return lines == null ? null : lines.get(lines.size() - 1);
    }

    private String argument(String option, String defaultValue) {
        List<String> args = last(option);
        return args == null || args.size() < 2 ? defaultValue : args.get(1);
    }
}
