// Stand-in for the event-tracking server behind events.tracker.example: records every event
// (query parameter "event") and search ("query") sent to /app/launcher/event, so a run can read them back.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EventTrackingServer {
    public static final String HOST = "events.tracker.example";
    private static final List<Map<String, String>> RECEIVED = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private EventTrackingServer() {
    }

    public static void start() {
        RECEIVED.clear();
        StandIn.handle(HOST, EventTrackingServer::handle);
    }

    /** The parameters of each event and search received so far, oldest first. */
    public static List<Map<String, String>> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    /** The parameters of the first event of that name, or null. */
    public static Map<String, String> event(String name) {
        for (Map<String, String> params : received()) {
            if (name.equals(params.get("event"))) {
                return params;
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/" + HOST + "/app/launcher/event")) {
            StandIn.reply(exchange, 404, "text/plain", "unknown path");
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8.name());
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name());
                params.put(key, value);
            }
        }
        if (!params.containsKey("event") && !params.containsKey("query")) {
            StandIn.reply(exchange, 400, "application/json", "{\"status\":\"error\",\"message\":\"no event or query\"}");
            return;
        }
        RECEIVED.add(params);
        StandIn.reply(exchange, 200, "application/json", "{\"status\":\"ok\",\"received\":" + RECEIVED.size() + "}");
    }
}
