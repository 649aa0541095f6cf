// Stand-in for the weather data server behind com.lannebex.aeris (host weather.example): answers
// /{observations|forecasts|advisories}/closest for the stored place nearest to p=lat,lon, with the
// API's envelope {success, error, response}. Forecast periods get their dates from today in the
// place's UTC offset; limit caps the periods.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WeatherServer {
    public static final String HOST = "weather.example";
    private static volatile JsonArray places = new JsonArray();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    private WeatherServer() {
    }

    /** Serves these places: {"places": [{"name", "lat", "lon", "offset": "-0500", "ob", "periods", "advisories"}]}. */
    public static void start(String placesJson) {
        places = JsonParser.parseString(placesJson).getAsJsonObject().getAsJsonArray("places");
        REQUESTS.clear();
        StandIn.handle(HOST, WeatherServer::handle);
    }

    /** The sample data that ships beside this file. */
    public static String sample() throws IOException {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(dir, "stubs/standin/weather-sample.json").isFile()) {
            dir = dir.getParentFile();
        }
        return new String(Files.readAllBytes(new File(dir, "stubs/standin/weather-sample.json").toPath()), StandardCharsets.UTF_8);
    }

    /** The path and query of each request so far, oldest first. */
    public static List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        REQUESTS.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JsonObject answer;
        if (path.length != 4 || !"closest".equals(path[3])) {
            answer = error("invalid_request", "Unknown action");
        } else if (!query.containsKey("client_id") || !query.containsKey("client_secret")) {
            answer = error("invalid_client", "client_id and client_secret are required");
        } else {
            answer = answer(path[2], query);
        }
        StandIn.reply(exchange, 200, "application/json", answer.toString());
    }

    private static JsonObject answer(String endpoint, Map<String, String> query) {
        String[] p = query.containsKey("p") ? query.get("p").split(",") : new String[0];
        JsonObject place;
        try {
            place = closest(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
        } catch (RuntimeException e) {
            return error("invalid_location", "p must be lat,lon");
        }
        if (place == null) {
            return error("warn_no_data", "No data for the location");
        }
        JsonArray response = new JsonArray();
        switch (endpoint) {
            case "observations": {
                JsonObject element = new JsonObject();
                element.add("ob", place.get("ob"));
                response.add(element);
                break;
            }
            case "forecasts": {
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 7;
                String offset = place.get("offset").getAsString();
                LocalDate day = LocalDate.now(ZoneOffset.of(offset));
                JsonArray periods = new JsonArray();
                for (JsonElement period : place.getAsJsonArray("periods")) {
                    if (periods.size() == limit) break;
                    JsonObject dated = period.getAsJsonObject().deepCopy();
                    dated.addProperty("dateTimeISO", day.plusDays(periods.size()).format(DateTimeFormatter.ISO_LOCAL_DATE) + "T07:00:00" + offset);
                    periods.add(dated);
                }
                JsonObject element = new JsonObject();
                element.add("periods", periods);
                response.add(element);
                break;
            }
            case "advisories":
                for (JsonElement details : place.getAsJsonArray("advisories")) {
                    JsonObject element = new JsonObject();
                    element.add("details", details);
                    response.add(element);
                }
                if (response.size() == 0) {
                    JsonObject answer = error("warn_no_data", "No advisories for the location");
                    answer.addProperty("success", true);
                    return answer;
                }
                break;
            default:
                return error("invalid_request", "Unknown endpoint " + endpoint);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("error", null);
        answer.add("response", response);
        return answer;
    }

    /** The stored place nearest the point, within 100 km; null when none is. */
    private static JsonObject closest(double lat, double lon) {
        JsonObject best = null;
        double bestKm = 100;
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            double dLat = Math.toRadians(place.get("lat").getAsDouble() - lat);
            double dLon = Math.toRadians(place.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            double km = 6371 * Math.sqrt(dLat * dLat + dLon * dLon);
            if (km <= bestKm) {
                best = place;
                bestKm = km;
            }
        }
        return best;
    }

    private static JsonObject error(String code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("description", description);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.add("error", error);
        answer.add("response", new JsonArray());
        return answer;
    }
}
