// Stand-in for the push server that the app's tag and push-switch requests go to
// (https://<host>/bind-tag, /unbind-tag, /push-switch). It serves HTTPS on the loopback address at
// a free port, with a key pair and self-signed certificate made for it by the JDK's keytool at
// start. It keeps the tags and the push switch per device and answers in JSON:
// {"success":true,...} or, with HTTP 400, {"success":false,"code":..,"message":..}.
// A client is pointed at it with ServerHost's setting (host()) and told to trust certPath.
package pushserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PushServer {
    public final HttpsServer server;
    // PEM file of the server certificate: the one certificate a client should trust.
    public final String certPath;
    // Tags bound to each device id.
    public final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    // Push switch of each device id, as last posted to /push-switch.
    public final Map<String, Boolean> switches = new ConcurrentHashMap<>();

    private PushServer(HttpsServer server, String certPath) {
        this.server = server;
        this.certPath = certPath;
    }

    /** Makes a key pair and certificate, then listens on the loopback address at a free port. */
    public static PushServer start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        File dir = Files.createTempDirectory("pushserver").toFile();
        File keyStore = new File(dir, "server.p12");
        File cert = new File(dir, "server.pem");
        // Removed when the JVM exits (files first, then the folder).
        dir.deleteOnExit();
        keyStore.deleteOnExit();
        cert.deleteOnExit();
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        String password = new java.math.BigInteger(1, secret).toString(36);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        keytool(keytool, "-genkeypair", "-alias", "pushserver", "-keyalg", "EC", "-groupname", "secp256r1",
                "-sigalg", "SHA256withECDSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:" + loopback.getHostAddress(), "-validity", "7",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", password, "-keypass", password);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "pushserver", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", password, "-file", cert.getPath());

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        // The default TLS provider: under Robolectric that is Conscrypt, which it installs first.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        PushServer pushServer = new PushServer(server, cert.getPath());
        server.createContext("/bind-tag", pushServer::handle);
        server.createContext("/unbind-tag", pushServer::handle);
        server.createContext("/push-switch", pushServer::handle);
        server.start();
        return pushServer;
    }

    /** host:port to put in ServerHost's setting. */
    public String host() {
        InetAddress address = server.getAddress().getAddress();
        String ip = address.getHostAddress();
        if (address instanceof Inet6Address) {
            ip = "[" + ip + "]";
        }
        return ip + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error("MethodNotAllowed", "POST only"));
                return;
            }
            Map<String, String> params = form(exchange.getRequestBody());
            String deviceId = params.get("deviceId");
            if (deviceId == null || deviceId.isEmpty()) {
                reply(exchange, 400, error("InvalidParam", "deviceId is empty"));
                return;
            }
            JSONObject answer = new JSONObject();
            answer.put("success", true);
            answer.put("deviceId", deviceId);
            switch (exchange.getHttpContext().getPath()) {
                case "/bind-tag":
                case "/unbind-tag": {
                    List<String> list = split(params.get("tags"));
                    if (list.isEmpty()) {
                        reply(exchange, 400, error("InvalidParam", "tags is empty"));
                        return;
                    }
                    Set<String> deviceTags = tags.computeIfAbsent(deviceId, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
                    if ("/bind-tag".equals(exchange.getHttpContext().getPath())) {
                        deviceTags.addAll(list);
                    } else {
                        deviceTags.removeAll(list);
                    }
                    synchronized (deviceTags) {
                        answer.put("tags", new ArrayList<>(deviceTags));
                    }
                    break;
                }
                default: {
                    String enable = params.get("enable");
                    if (!"true".equals(enable) && !"false".equals(enable)) {
                        reply(exchange, 400, error("InvalidParam", "enable must be true or false"));
                        return;
                    }
                    switches.put(deviceId, Boolean.valueOf(enable));
                    answer.put("enable", Boolean.valueOf(enable));
                    break;
                }
            }
            reply(exchange, 200, answer);
        } catch (RuntimeException e) {
            reply(exchange, 500, error("ServerError", e.toString()));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.transferTo(bytes);
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(name, value);
        }
        return params;
    }

    private static List<String> split(String joined) {
        List<String> list = new ArrayList<>();
        if (joined != null) {
            for (String tag : Arrays.asList(joined.split(","))) {
                if (!tag.trim().isEmpty()) {
                    list.add(tag.trim());
                }
            }
        }
        return list;
    }

    private static JSONObject error(String code, String message) {
        JSONObject error = new JSONObject();
        error.put("success", false);
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
