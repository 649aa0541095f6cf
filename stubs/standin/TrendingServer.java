// Stand-in for the trending-terms server syndication.trending.example (HTTPS, as its client needs):
// /sapps/api/v1?category=&appid=&... answers the stored terms of that category ("default": all),
// highest score first, each with a search link carrying the app id and source tag of the request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TrendingServer {
    public static final String HOST = "syndication.trending.example";

    private static volatile JsonObject data = new JsonObject();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    private TrendingServer() {
    }

    /** Serves this data: {"title": .., "terms": [{searchTerm, score, categories: [..]}]}. */
    public static void start(String json) {
        data = JsonParser.parseString(json).getAsJsonObject();
        REQUESTS.clear();
        StandIn.handle(HOST, TrendingServer::handle);
    }

    public static String sample() throws IOException {
        return AdsData.read("trending.json");
    }

    public static List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = AdsData.path(exchange, HOST);
        REQUESTS.add(path + "?" + exchange.getRequestURI().getRawQuery());
        Map<String, String> query = AdsData.query(exchange);
        if (!path.equals("/sapps/api/v1")) {
            StandIn.reply(exchange, 404, "text/plain", "unknown " + path);
            return;
        }
        if (!query.containsKey("appid") || query.get("appid").isEmpty()) {
            StandIn.reply(exchange, 400, "text/plain", "appid is required");
            return;
        }
        String category = query.containsKey("category") ? query.get("category") : "default";
        List<JsonObject> terms = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("terms")) {
            JsonObject term = e.getAsJsonObject();
            boolean matches = category.equals("default");
            for (JsonElement c : term.getAsJsonArray("categories")) {
                matches |= c.getAsString().equalsIgnoreCase(category);
            }
            if (matches) {
                JsonObject copy = term.deepCopy();
                copy.addProperty("searchLink", "https://search.example/search?p=" + enc(term.get("searchTerm").getAsString())
                        + "&fr=" + enc(query.get("appid")) + "&.tsrc=" + enc(String.valueOf(query.get(".tsrc"))));
                terms.add(copy);
            }
        }
        terms.sort((a, b) -> Double.compare(b.get("score").getAsDouble(), a.get("score").getAsDouble()));
        JsonArray candidates = new JsonArray();
        terms.forEach(candidates::add);
        JsonObject info = new JsonObject();
        info.addProperty("title", data.get("title").getAsString());
        JsonObject list = new JsonObject();
        list.add("candidates", candidates);
        JsonObject answer = new JsonObject();
        answer.add("info", info);
        answer.add("data", list);
        StandIn.reply(exchange, 200, "application/json", answer.toString());
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
