// Plain stand-in for Branch's API server, which can't be had here: a small HTTPS server on
// 127.0.0.1 (port chosen by the system) with a self-signed certificate that it makes at start.
// It answers session requests (v1/install, v1/open) with tokens it makes, and the last attributed
// touch data request (v1/cpid/latd) with the link that the app's latest session request reported
// it was opened with and the attribution window that the request asked for. The CDN's URL skip
// list is an empty list.
package io.branch.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BranchServer {
    private static final char[] PASSWORD = "branch-stand-in".toCharArray();

    private final SSLContext sslContext;
    private final HttpsServer server;
    /** The last touch data of each app (branch key) on each device (hardware id). */
    private final Map<String, JSONObject> touchData = new ConcurrentHashMap<>();

    public BranchServer() throws IOException, InterruptedException, GeneralSecurityException {
        File keyStoreFile = File.createTempFile("branch-server", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        keyStoreFile.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL of the API and of the CDN. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Trusts this server's certificate; a run installs it for its HTTPS connections. */
    public SSLContext sslContext() {
        return sslContext;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (path.startsWith("/sdk/uriskiplist_v")) {
                answer.put("version", 0).put("uri_skip_list", new org.json.JSONArray());
            } else {
                JSONObject request = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                String app = request.optString("branch_key");
                if (path.equals("/v1/install") || path.equals("/v1/open")) {
                    String link = request.optString("external_intent_uri", request.optString("android_app_link_url", null));
                    touchData.put(app + "/" + request.getString("hardware_id"),
                            link == null ? new JSONObject() : new JSONObject().put("~referring_link", link));
                    String bundleToken = UUID.randomUUID().toString();
                    answer.put("session_id", UUID.randomUUID().toString())
                            .put("randomized_bundle_token", bundleToken)
                            .put("randomized_device_token", UUID.randomUUID().toString())
                            .put("link", url() + "a/" + bundleToken)
                            .put("data", new JSONObject().put("+clicked_branch_link", false).toString());
                } else if (path.equals("/v1/cpid/latd")
                        && touchData.containsKey(app + "/" + request.getJSONObject("user_data").getString("android_id"))) {
                    JSONObject userData = request.getJSONObject("user_data");
                    answer.put("last_attributed_touch_data", touchData.get(app + "/" + userData.getString("android_id")))
                            .put("attribution_window", userData.getInt("attribution_window"));
                } else {
                    status = path.equals("/v1/cpid/latd") ? 400 : 404;
                    answer.put("error", new JSONObject().put("code", status).put("message", "Unknown device or path " + path));
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
