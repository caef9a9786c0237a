/*
 * Stand-in for the public Photon and Nominatim geocoding servers, which this machine cannot
 * reach. It answers Photon's /api/?q=&limit= in GeoJSON and Nominatim's /search?q=&limit= as a
 * JSON array, from the real places listed in places.tsv beside it. A place matches when every word
 * of the query is found in its name, street, district or city, ignoring case and accents.
 *
 * Start: java stubs/geocoder/GeocoderServer.java [port] [places.tsv]   (port 0 picks a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class GeocoderServer {

    record Place(String name, String street, String district, String city, double lat, double lon) {
        String searchText() {
            return fold(name + " " + street + " " + district + " " + city);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/geocoder/places.tsv");
        List<Place> places = load(data);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", exchange -> respond(exchange, photon(find(places, exchange))));
        server.createContext("/search", exchange -> respond(exchange, nominatim(find(places, exchange))));
        server.start();
        System.out.println("geocoder listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static List<Place> load(Path data) throws IOException {
        List<Place> places = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            places.add(new Place(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        }
        return places;
    }

    /** Lower case without accents, đ as d. */
    static String fold(String text) {
        String decomposed = Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").replace('đ', 'd');
    }

    static List<Place> find(List<Place> places, HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // Only q and limit are read; every other parameter, such as Photon's lang or Nominatim's
        // format and countrycodes, is ignored, unlike the public servers, which honour them.
        String[] words = fold(params.getOrDefault("q", "")).trim().split("\\s+");
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        List<Place> found = new ArrayList<>();
        if (words[0].isEmpty()) return found;
        // Results come in file order, cut at the limit, with none of the relevance ranking the
        // public services apply.
        for (Place place : places) {
            if (found.size() >= limit) break;
            String text = place.searchText();
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (all) found.add(place);
        }
        return found;
    }

    static String photon(List<Place> found) {
        StringJoiner features = new StringJoiner(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}");
        for (Place p : found) {
            StringJoiner props = new StringJoiner(",", "{", "}");
            props.add("\"name\":" + quote(p.name()));
            if (!p.street().isEmpty()) props.add("\"street\":" + quote(p.street()));
            props.add("\"district\":" + quote(p.district()));
            props.add("\"city\":" + quote(p.city()));
            props.add("\"country\":" + quote("Việt Nam"));
            features.add("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                + p.lon() + "," + p.lat() + "]},\"properties\":" + props + "}");
        }
        return features.toString();
    }

    static String nominatim(List<Place> found) {
        StringJoiner items = new StringJoiner(",", "[", "]");
        for (Place p : found) {
            StringJoiner display = new StringJoiner(", ");
            for (String part : new String[] {p.name(), p.street(), p.district(), p.city(), "Việt Nam"}) {
                if (!part.isEmpty()) display.add(part);
            }
            // Each item carries only name, display_name, lat and lon, where public Nominatim also
            // sends ids, a type and a bounding box.
            items.add("{\"name\":" + quote(p.name()) + ",\"display_name\":" + quote(display.toString())
                + ",\"lat\":\"" + p.lat() + "\",\"lon\":\"" + p.lon() + "\"}");
        }
        return items.toString();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
