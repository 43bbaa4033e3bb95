// Stand-in for the panel (check.php) and the Xtream server (player_api.php), which can't be had here:
// one small HTTP server on 127.0.0.1 that computes its answers from the request and the data in panel.properties.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PanelServer {
    private final Properties data = new Properties();
    private final HttpServer server;

    public PanelServer(String dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(dataFile))) { data.load(r); }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check.php", this::check);
        server.createContext("/player_api.php", this::playerApi);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // POST telegram_id, type: a known key gets the config (Base64 of the text XORed with the app's key)
    private void check(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!Arrays.asList(data.getProperty("keys").split(",")).contains(form.get("telegram_id"))) {
            send(ex, 200, "{\"status\":false}");
            return;
        }
        String config = "#EXTM3U\n" + url() + "/get.php?username=" + data.getProperty("username")
                + "&password=" + data.getProperty("password") + "&type=m3u_plus&output=ts\n";
        byte[] text = config.getBytes(StandardCharsets.UTF_8);
        byte[] key = data.getProperty("xor_key").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < text.length; i++) text[i] ^= key[i % key.length];
        send(ex, 200, "{\"status\":true,\"data\":\"" + Base64.getEncoder().encodeToString(text) + "\"}");
    }

    // GET username, password, action=get_series_info, series_id: the series' episodes, season by season
    private void playerApi(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (!data.getProperty("username").equals(q.get("username")) || !data.getProperty("password").equals(q.get("password"))) {
            send(ex, 401, "{\"user_info\":{\"auth\":0}}");
            return;
        }
        // Unlike Xtream's player_api.php, which picks its reply by the action parameter, this stub
        // ignores action and answers every authenticated request with the series' episodes, or
        // {"info":[]} for an unknown id.
        String episodes = data.getProperty("series." + q.get("series_id"));
        send(ex, 200, episodes == null ? "{\"info\":[]}" : "{\"episodes\":" + episodes + "}");
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
