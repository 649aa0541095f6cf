// Helpers of the ad, feed, store and trending stand-in servers: their sample data beside this file
// (stubs/standin/data) and the decoded query of a request.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class AdsData {
    private AdsData() {
    }

    /** The text of stubs/standin/data/{name}. */
    static String read(String name) throws IOException {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(dir, "stubs/standin/data/" + name).isFile()) {
            dir = dir.getParentFile();
            if (dir == null) {
                throw new IOException("stubs/standin/data/" + name + " not found");
            }
        }
        return new String(Files.readAllBytes(new File(dir, "stubs/standin/data/" + name).toPath()), StandardCharsets.UTF_8);
    }

    /** The request's query parameters, decoded; a repeated name keeps its first value. */
    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            if (!query.containsKey(key)) {
                query.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    /** The request path below "/host", e.g. "/ad/email". */
    static String path(HttpExchange exchange, String host) {
        return exchange.getRequestURI().getPath().substring(host.length() + 1);
    }

    static int count(Map<String, Integer> counts, String key) {
        Integer n = counts.get(key);
        return n == null ? 0 : n;
    }
}
