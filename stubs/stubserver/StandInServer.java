/*
 * Stand-in for the app's servers (the providers' server lists, the master config service, the
 * flags and the speed test), which cannot be had here. One small HTTP server on loopback serves
 * its own data files from stubs/stubserver/data and does the work the clients expect: it
 * encrypts the master configs and the mel list as the app decrypts them.
 * Run: StandInServer.main(port), or start(0) for a free port.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    static final File DATA = new File(System.getProperty("stubserver.data", "stubs/stubserver/data"));
    static final File MEL_KEY_SOURCE = new File("src/main/res/raw/zz");
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer server;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::serveFile);
        server.createContext("/flags/", exchange -> send(exchange, 200, "image/png", Files.readAllBytes(new File(DATA, "flag.png").toPath())));
        server.createContext("/vpnmaster/config", this::masterConfig);
        server.createContext("/mel/servers", this::melServers);
        server.createContext("/speedtest/download", this::download);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8800);
        System.out.println("Stand-in server at " + s.url());
    }

    /** A data file, with "{base}" in text files replaced by this server's URL. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(DATA, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        send(exchange, 200, path.endsWith(".json") ? "application/json" : "text/plain", text.replace("{base}", url()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes a master server's JSON, as the list gave it plus the client's certificate (a base64
     * AES key), and answers it with the server's OpenVPN config encrypted under that key, the IV
     * and a login for this connection.
     */
    private void masterConfig(HttpExchange exchange) throws IOException {
        try {
            JsonObject server = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            byte[] key = Base64.getDecoder().decode(server.get("certificate").getAsString());
            File config = new File(DATA, "vpnmaster/configs/" + server.get("countryCode").getAsString() + ".ovpn");
            if (!config.isFile()) config = new File(DATA, "vpnmaster/configs/default.ovpn");
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            server.addProperty("configData", Base64.getEncoder().encodeToString(aes(key, iv, Files.readAllBytes(config.toPath()))));
            server.addProperty("iv", Base64.getEncoder().encodeToString(iv));
            server.addProperty("userName", "powervpn");
            server.addProperty("password", hex(randomBytes(8)));
            send(exchange, 200, "application/json", server.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The mel list, AES-encrypted with the key that the app derives from its raw resource zz. */
    private void melServers(HttpExchange exchange) throws IOException {
        try {
            String iv = hex(randomBytes(8));
            byte[] list = Files.readAllBytes(new File(DATA, "mel/servers.json").toPath());
            JsonObject body = new JsonObject();
            body.addProperty("iv", iv);
            body.addProperty("data", Base64.getEncoder().encodeToString(aes(melKey(), iv.getBytes(StandardCharsets.UTF_8), list)));
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Every 4 bytes of zz give one hex digit from their lowest bits; the key is the MD5 hex of those digits. */
    static byte[] melKey() throws Exception {
        byte[] zz = Files.readAllBytes(MEL_KEY_SOURCE.toPath());
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i + 3 < zz.length; i += 4) {
            int v = (zz[i] & 1) << 3 | (zz[i + 1] & 1) << 2 | (zz[i + 2] & 1) << 1 | (zz[i + 3] & 1);
            digits.append(Integer.toHexString(v));
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(digits.toString().getBytes(StandardCharsets.UTF_8));
        return hex(md5).getBytes(StandardCharsets.UTF_8);
    }

    /** Random bytes of the size asked for in ?bytes=N (1 MB by default), for the speed test. */
    private void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int size = query != null && query.startsWith("bytes=") ? Integer.parseInt(query.substring(6)) : 1 << 20;
        send(exchange, 200, "application/octet-stream", randomBytes(size));
    }

    static byte[] aes(byte[] key, byte[] iv, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
