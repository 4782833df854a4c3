// Stand-in for the SmartDirect location server and the geocoder (outside servers that can't be had
// here): a small HTTP server on this machine that answers from a data file holding a revision and
// the locations. R.string.smartdirect_url and R.string.geocoder_url point at it.
package smartdirect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartDirectServer {
    public static final int PORT = 8765;
    public static final String DATA_FILE = "stubs/smartdirect/locations.json";

    private final HttpServer server;
    /** The file the answers come from; read anew for each request. */
    public volatile String dataFile = DATA_FILE;
    public final List<String> registeredDevices = new ArrayList<String>();

    public SmartDirectServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        String type = "application/json";
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            if (path.endsWith("/MobileUser/RegisterDevice")) {
                synchronized (registeredDevices) {
                    registeredDevices.add(query.get("deviceId"));
                }
                body = "OK";
                type = "text/plain";
            } else if (path.endsWith("/Location/Revision")) {
                body = String.valueOf(data.getInt("revision"));
                type = "text/plain";
            } else if (path.endsWith("/Location/Json")) {
                body = new JSONObject().put("perkinsLocations", data.get("perkinsLocations")).toString();
            } else if (path.endsWith("/maps/api/geocode/json")) {
                body = geocode(data.getJSONArray("perkinsLocations"), query.get("address")).toString();
            } else {
                status = 404;
                body = "Not found";
                type = "text/plain";
            }
        } catch (JSONException e) {
            status = 500;
            body = e.getMessage();
            type = "text/plain";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The locations whose address, city, state and zip hold every word of the address. */
    private static JSONObject geocode(JSONArray locations, String address) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject loc = locations.getJSONObject(i);
            String text = (loc.optString("Address") + " " + loc.optString("City") + " " + loc.optString("State")
                    + " " + loc.optString("Zip")).toLowerCase(Locale.US);
            // Unlike the geocoding service it imitates, which resolves any address, this answers
            // only with stored locations whose text holds every word of the address, and a blank
            // or missing address gives ZERO_RESULTS.
            boolean all = address != null && address.trim().length() > 0;
            for (String word : address == null ? new String[0] : address.toLowerCase(Locale.US).split("[\\s,]+")) {
                all &= text.contains(word);
            }
            if (!all) continue;
            String[] street = loc.optString("Address").split(" ", 2);
            // Each component repeats its name as short_name and the country is always US, whereas
            // the service gives abbreviations such as a two-letter state code as short_name and
            // the true country.
            JSONArray components = new JSONArray()
                    .put(component(street[0], "street_number"))
                    .put(component(street.length > 1 ? street[1] : "", "route"))
                    .put(component(loc.optString("City"), "locality"))
                    .put(component(loc.optString("State"), "administrative_area_level_1"))
                    .put(component("US", "country"))
                    .put(component(loc.optString("Zip"), "postal_code"));
            JSONObject location = new JSONObject().put("lat", loc.getDouble("Latitude")).put("lng", loc.getDouble("Longitude"));
            results.put(new JSONObject().put("address_components", components)
                    .put("geometry", new JSONObject().put("location", location)));
        }
        return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private static JSONObject component(String name, String type) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type));
    }
}
