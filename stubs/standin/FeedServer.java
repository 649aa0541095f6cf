// Stand-in for the feed server feed.example: featured content in pages (/content/featured with
// count and skip, newest first), suggested search terms (/ad/SuggestedSearch, the keyword-block
// shape) and counted content clicks and impressions.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FeedServer {
    public static final String HOST = "feed.example";

    private static volatile JsonObject data = new JsonObject();
    private static final Map<String, Integer> IMPRESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CLICKS = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    private FeedServer() {
    }

    /**
     * Serves this data: {"featured": [{ContentId, Title, Description, ImageUrl, DisplayUrl, Date}],
     * "suggested": [{AdId, Keyword, Selector}], "organicColors": [..], "sponsoredColors": [..]}.
     */
    public static void start(String json) {
        data = JsonParser.parseString(json).getAsJsonObject();
        IMPRESSIONS.clear();
        CLICKS.clear();
        REQUESTS.clear();
        StandIn.handle(HOST, FeedServer::handle);
    }

    public static String sample() throws IOException {
        return AdsData.read("feed.json");
    }

    /** Adds a content item at the top of the feed, as a new story arriving. */
    public static void publish(String contentJson) {
        JsonArray featured = new JsonArray();
        featured.add(JsonParser.parseString(contentJson));
        featured.addAll(data.getAsJsonArray("featured"));
        data.add("featured", featured);
    }

    public static int clicks(String contentId) {
        return AdsData.count(CLICKS, contentId);
    }

    public static int impressions(String contentId) {
        return AdsData.count(IMPRESSIONS, contentId);
    }

    /** Path and query of each request so far, oldest first. */
    public static List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = AdsData.path(exchange, HOST);
        REQUESTS.add(path + "?" + exchange.getRequestURI().getRawQuery());
        Map<String, String> query = AdsData.query(exchange);
        if (path.equals("/content/featured")) {
            int count;
            int skip;
            try {
                count = Integer.parseInt(query.get("count"));
                skip = Integer.parseInt(query.get("skip"));
            } catch (NumberFormatException e) {
                StandIn.reply(exchange, 400, "text/plain", "count and skip must be numbers");
                return;
            }
            JsonArray featured = data.getAsJsonArray("featured");
            JsonArray page = new JsonArray();
            for (int i = Math.max(0, skip); i < featured.size() && i < skip + count; i++) {
                JsonObject item = featured.get(i).getAsJsonObject().deepCopy();
                String id = item.get("ContentId").getAsString();
                item.addProperty("ClickUrl", "https://" + HOST + "/click?id=" + id);
                item.addProperty("ImpressionUrl", "https://" + HOST + "/imp?id=" + id);
                page.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("Content", page);
            StandIn.reply(exchange, 200, "application/json", answer.toString());
        } else if (path.equals("/ad/SuggestedSearch")) {
            StandIn.reply(exchange, 200, "application/json", AdServer.keywordBlock(HOST, data.getAsJsonArray("suggested"), data).toString());
        } else if (path.equals("/click") && query.containsKey("id")) {
            CLICKS.merge(query.get("id"), 1, Integer::sum);
            StandIn.reply(exchange, 200, "text/html", "<html><body>Story " + query.get("id") + "</body></html>");
        } else if (path.equals("/imp") && query.containsKey("id")) {
            IMPRESSIONS.merge(query.get("id"), 1, Integer::sum);
            StandIn.reply(exchange, 200, "text/plain", "");
        } else {
            StandIn.reply(exchange, 404, "text/plain", "unknown " + path);
        }
    }
}
