// Stand-in for the ad servers: ads.example (email-style ads, /ad/email, with impression and click
// URLs that it counts), adp.keywords.example (the keyword block of trending tags, /ad/keywordblock,
// with counted impressions and clicks) and ads.catalog.example (sponsored apps, /app/list, best
// paying first, with counted clicks). Answers are built from the stored data and the request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdServer {
    public static final String ADS = "ads.example";
    public static final String KEYWORDS = "adp.keywords.example";
    public static final String CATALOG = "ads.catalog.example";

    private static volatile JsonObject data = new JsonObject();
    private static final Map<String, Integer> IMPRESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CLICKS = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    private AdServer() {
    }

    /**
     * Serves this data: {"emailAds": [{AdId, From, Subject, Body, Hotspot, CTA, AdvertiserUrl}],
     * "showAdMob": bool, "keywords": [{AdId, Keyword, Selector}], "organicColors": [..],
     * "sponsoredColors": [..], "sponsoredApps": [{Name, Description, PackageName, Payout, Performance, Platform}]}.
     */
    public static void start(String json) {
        data = JsonParser.parseString(json).getAsJsonObject();
        IMPRESSIONS.clear();
        CLICKS.clear();
        REQUESTS.clear();
        StandIn.handle(ADS, AdServer::ads);
        StandIn.handle(KEYWORDS, AdServer::keywords);
        StandIn.handle(CATALOG, AdServer::catalog);
    }

    public static String sample() throws IOException {
        return AdsData.read("ads.json");
    }

    /** Impressions counted for an email ad id, "kw:<AdId>" of a keyword. */
    public static int impressions(String key) {
        return AdsData.count(IMPRESSIONS, key);
    }

    /** Clicks counted for an email ad id, "kw:<AdId>" of a keyword or an app's package name. */
    public static int clicks(String key) {
        return AdsData.count(CLICKS, key);
    }

    /** Host, path and query of each request so far, oldest first. */
    public static List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    private static void ads(HttpExchange exchange) throws IOException {
        REQUESTS.add(ADS + AdsData.path(exchange, ADS) + "?" + exchange.getRequestURI().getRawQuery());
        Map<String, String> query = AdsData.query(exchange);
        String path = AdsData.path(exchange, ADS);
        if (path.equals("/ad/email")) {
            String uuid = query.containsKey("uuid") ? query.get("uuid") : "";
            JsonArray ads = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("emailAds")) {
                JsonObject stored = e.getAsJsonObject();
                String id = stored.get("AdId").getAsString();
                JsonObject content = new JsonObject();
                for (String key : new String[]{"From", "Subject", "Body", "Hotspot", "CTA", "AdvertiserUrl"}) {
                    content.add(key, stored.has(key) ? stored.get(key) : JsonNull.INSTANCE);
                }
                JsonObject ad = new JsonObject();
                ad.addProperty("AdId", id);
                ad.addProperty("ImpressionUrl", "https://" + ADS + "/imp?ad=" + enc(id) + "&uuid=" + enc(uuid));
                ad.addProperty("ClickUrl", "https://" + ADS + "/click?ad=" + enc(id) + "&uuid=" + enc(uuid));
                ad.add("HtmlOverrride", stored.has("HtmlOverride") ? stored.get("HtmlOverride") : JsonNull.INSTANCE);
                ad.add("EmailContent", content);
                ads.add(ad);
            }
            JsonObject options = new JsonObject();
            options.addProperty("ShowAdMob", data.has("showAdMob") && data.get("showAdMob").getAsBoolean());
            JsonObject answer = new JsonObject();
            answer.add("AdOptions", options);
            answer.add("Ads", ads);
            StandIn.reply(exchange, 200, "application/json", answer.toString());
        } else if (path.equals("/imp") && query.containsKey("ad")) {
            IMPRESSIONS.merge(query.get("ad"), 1, Integer::sum);
            StandIn.reply(exchange, 200, "text/plain", "");
        } else if (path.equals("/click") && query.containsKey("ad")) {
            CLICKS.merge(query.get("ad"), 1, Integer::sum);
            redirect(exchange, advertiserUrl(query.get("ad")));
        } else {
            StandIn.reply(exchange, 404, "text/plain", "unknown " + path);
        }
    }

    private static void keywords(HttpExchange exchange) throws IOException {
        REQUESTS.add(KEYWORDS + AdsData.path(exchange, KEYWORDS) + "?" + exchange.getRequestURI().getRawQuery());
        Map<String, String> query = AdsData.query(exchange);
        String path = AdsData.path(exchange, KEYWORDS);
        if (path.equals("/ad/keywordblock")) {
            StandIn.reply(exchange, 200, "application/json", keywordBlock(KEYWORDS, data.getAsJsonArray("keywords"), data).toString());
        } else if (path.equals("/imp") && query.containsKey("id")) {
            IMPRESSIONS.merge("kw:" + query.get("id"), 1, Integer::sum);
            StandIn.reply(exchange, 200, "text/plain", "");
        } else if (path.equals("/click") && query.containsKey("id")) {
            CLICKS.merge("kw:" + query.get("id"), 1, Integer::sum);
            StandIn.reply(exchange, 200, "text/html", "<html><body>Results for " + query.get("q") + "</body></html>");
        } else {
            StandIn.reply(exchange, 404, "text/plain", "unknown " + path);
        }
    }

    /** A keyword block: the server-side tags (Show false) with their colours and tracking URLs on host. */
    static JsonObject keywordBlock(String host, JsonArray keywords, JsonObject colors) {
        JsonObject buzz = new JsonObject();
        buzz.addProperty("Show", false);
        buzz.addProperty("TrendingCategory", "default");
        buzz.addProperty("Colorize", true);
        buzz.addProperty("Reorder", true);
        buzz.addProperty("TermCount", Math.min(10, keywords.size()));
        buzz.add("OrganicColors", colors.getAsJsonArray("organicColors"));
        buzz.add("SponsoredColors", colors.getAsJsonArray("sponsoredColors"));
        JsonArray ads = new JsonArray();
        for (JsonElement e : keywords) {
            JsonObject stored = e.getAsJsonObject();
            String id = stored.get("AdId").getAsString();
            String keyword = stored.get("Keyword").getAsString();
            JsonObject ad = stored.deepCopy();
            ad.addProperty("ImpressionUrl", "https://" + host + "/imp?id=" + id);
            ad.addProperty("ClickUrl", "https://" + host + "/click?id=" + id + "&q=" + keyword);
            ads.add(ad);
        }
        JsonObject answer = new JsonObject();
        answer.add("SearchBuzz", buzz);
        answer.add("Ads", ads);
        return answer;
    }

    private static void catalog(HttpExchange exchange) throws IOException {
        REQUESTS.add(CATALOG + AdsData.path(exchange, CATALOG) + "?" + exchange.getRequestURI().getRawQuery());
        Map<String, String> query = AdsData.query(exchange);
        String path = AdsData.path(exchange, CATALOG);
        if (path.equals("/app/list")) {
            List<JsonObject> apps = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("sponsoredApps")) {
                JsonObject app = e.getAsJsonObject().deepCopy();
                String pkg = app.get("PackageName").getAsString();
                app.addProperty("ClickUrl", "https://" + CATALOG + "/click?pkg=" + enc(pkg) + "&uuid=" + enc(String.valueOf(query.get("uuid"))));
                app.addProperty("IconUrl", "//" + CATALOG + "/icon/" + pkg + ".png");
                apps.add(app);
            }
            apps.sort((a, b) -> Double.compare(worth(b), worth(a)));
            JsonArray list = new JsonArray();
            apps.forEach(list::add);
            JsonObject answer = new JsonObject();
            answer.add("Apps", list);
            StandIn.reply(exchange, 200, "application/json", answer.toString());
        } else if (path.equals("/click") && query.containsKey("pkg")) {
            CLICKS.merge(query.get("pkg"), 1, Integer::sum);
            redirect(exchange, "https://play.example/store/apps/details?id=" + enc(query.get("pkg")));
        } else {
            StandIn.reply(exchange, 404, "text/plain", "unknown " + path);
        }
    }

    private static double worth(JsonObject app) {
        return app.get("Payout").getAsDouble() * app.get("Performance").getAsDouble();
    }

    private static String advertiserUrl(String adId) {
        for (JsonElement e : data.getAsJsonArray("emailAds")) {
            JsonObject ad = e.getAsJsonObject();
            if (ad.get("AdId").getAsString().equals(adId) && ad.has("AdvertiserUrl")) {
                return ad.get("AdvertiserUrl").getAsString();
            }
        }
        return "https://" + ADS + "/";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandIn.reply(exchange, 302, "text/plain", "");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
