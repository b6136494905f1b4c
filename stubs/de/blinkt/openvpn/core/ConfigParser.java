/*
 * Stand-in for the OpenVPN for Android library's config parser (de.blinkt.openvpn.core), which no
 * package registry serves. It parses an OpenVPN client config: one option a line with its
 * arguments, comments after # or ;, and inline files between <tag> and </tag>.
 */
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

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                while (true) {
                    String inner = in.readLine();
                    if (inner == null) throw new ConfigParseError("No closing tag found for <" + tag + ">");
                    if (inner.trim().equals("</" + tag + ">")) break;
                    body.append(inner).append('\n');
                }
                add(tag, Arrays.asList(tag, body.toString()));
                continue;
            }
            // Arguments are split on whitespace only, so a quoted argument containing spaces
            // becomes several, unlike the library's parser, which honours quotes.
            List<String> args = new ArrayList<>(Arrays.asList(line.split("\\s+")));
            add(args.get(0), args);
        }
    }

    private void add(String option, List<String> args) {
        options.computeIfAbsent(option, k -> new ArrayList<>()).add(args);
    }

    private List<String> last(String option) {
        List<List<String>> all = options.get(option);
        return all == null ? null : all.get(all.size() - 1);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null) throw new ConfigParseError("No remote in the config");
        // Only the first remote line is used here; the library's parser keeps every remote as a
        // separate connection entry.
        List<String> remote = remotes.get(0);
        if (remote.size() < 2) throw new ConfigParseError("remote names no server");

        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = remote.get(1);
        if (remote.size() > 2) profile.mServerPort = checkPort(remote.get(2));
        if (remote.size() > 3) profile.mUseUdp = isUdp(remote.get(3));
        List<String> port = last("port");
        if (port != null && port.size() > 1 && remote.size() < 3) profile.mServerPort = checkPort(port.get(1));
        List<String> proto = last("proto");
        if (proto != null && proto.size() > 1 && remote.size() < 4) profile.mUseUdp = isUdp(proto.get(1));
        List<String> cipher = last("cipher");
        if (cipher != null && cipher.size() > 1) profile.mCipher = cipher.get(1);
        List<String> ca = last("ca");
        if (ca != null) profile.mCaFilename = ca.get(1);
        List<String> cert = last("cert");
        if (cert != null) profile.mClientCertFilename = cert.get(1);
        List<String> key = last("key");
        if (key != null) profile.mClientKeyFilename = key.get(1);
        return profile;
    }

    private static String checkPort(String port) throws ConfigParseError {
        try {
            int p = Integer.parseInt(port);
            if (p > 0 && p < 65536) return port;
        } catch (NumberFormatException ignored) {
        }
        throw new ConfigParseError("Invalid port: " + port);
    }

    private static boolean isUdp(String proto) throws ConfigParseError {
        if (proto.startsWith("udp")) return true;
        if (proto.startsWith("tcp")) return false;
        throw new ConfigParseError("Unsupported protocol: " + proto);
    }
}
