// Stand-in for the store catalogue store-functions.example: /getFeaturedItems (the items marked
// featured) and /getItems?type= ("all" or one item_type), each a bare JSON array of items.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class StoreServer {
    public static final String HOST = "store-functions.example";

    private static volatile JsonArray items = new JsonArray();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    private StoreServer() {
    }

    /** Serves these items: [{title, description, developer, price_in_cents, ..., item_type, category, featured}]. */
    public static void start(String json) {
        items = JsonParser.parseString(json).getAsJsonArray();
        REQUESTS.clear();
        StandIn.handle(HOST, StoreServer::handle);
    }

    public static String sample() throws IOException {
        return AdsData.read("store.json");
    }

    public static List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = AdsData.path(exchange, HOST);
        REQUESTS.add(path + "?" + exchange.getRequestURI().getRawQuery());
        Map<String, String> query = AdsData.query(exchange);
        JsonArray answer = new JsonArray();
        if (path.equals("/getFeaturedItems")) {
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                if (item.has("featured") && item.get("featured").getAsBoolean()) {
                    answer.add(listed(item));
                }
            }
        } else if (path.equals("/getItems") && query.containsKey("type")) {
            String type = query.get("type");
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                if (type.equals("all") || (item.has("item_type") && type.equals(item.get("item_type").getAsString()))) {
                    answer.add(listed(item));
                }
            }
        } else {
            StandIn.reply(exchange, 404, "text/plain", "unknown " + path);
            return;
        }
        StandIn.reply(exchange, 200, "application/json", answer.toString());
    }

    private static JsonObject listed(JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.remove("featured");
        return copy;
    }
}
