// Stand-in for the servers the library talks to (mediate endpoint, exchange, tracking, events), on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Serves the mediate endpoint's configuration from a JSON file (with ${server} replaced by its own
 * address), answers the exchange's auctions by a rule on the request, and records every request
 * (tracking URLs, analytics events, mediate calls) so a run can show them.
 * The exchange answers a PMN fill for the first programmatic bid when the request carries any,
 * else an exchange (FMP) fill when the ad unit id is even, else 204 no fill.
 */
public class StandInServer {

    public final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final Path configFile;

    public StandInServer(Path configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The recorded requests ("METHOD /path?query body") whose path starts with the prefix.
     */
    public List<String> hits(String pathPrefix) {
        List<String> matching = new ArrayList<>();
        synchronized (hits) {
            for (String hit : hits) {
                if (hit.substring(hit.indexOf(' ') + 1).startsWith(pathPrefix)) {
                    matching.add(hit);
                }
            }
        }
        return matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        hits.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        try {
            if (path.equals("/mediate")) {
                String config = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
                respond(exchange, 200, config.replace("${server}", url("")));
            } else if (path.equals("/exchange")) {
                auction(exchange, new JSONObject(body));
            } else {
                respond(exchange, 204, null);
            }
        } catch (JSONException e) {
            respond(exchange, 400, null);
        }
    }

    private void auction(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject unit = request.getJSONObject("unit_params");
        JSONArray pmnBids = request.getJSONObject("mediation_auction_data").optJSONArray("pmn_bids");
        String session = UUID.randomUUID().toString();
        String track = url("/track/%s?session=" + session);
        JSONObject answer = new JSONObject()
                .put("impression", String.format(track, "impression"))
                .put("click", String.format(track, "click"))
                .put("completion", String.format(track, "completion"))
                .put("auction", new JSONObject().put("pricing_value", 2.5));
        exchange.getResponseHeaders().add("X-IA-Session", session);
        if (pmnBids != null && pmnBids.length() > 0) {
            JSONObject bid = pmnBids.getJSONObject(0);
            exchange.getResponseHeaders().add("X-IA-Ad-Type", "11");
            exchange.getResponseHeaders().add("X-IA-AdNetwork", bid.getString("network"));
            answer.put("pmn", new JSONObject().put("markup", "bid-for-" + bid.optString("placement_id")));
        } else if (unit.getInt("unit_id") % 2 == 0) {
            exchange.getResponseHeaders().add("X-IA-Ad-Type", "4");
            exchange.getResponseHeaders().add("X-IA-AdNetwork", "exchange-demand");
            exchange.getResponseHeaders().add("X-IA-Adomain", "advertiser.example");
            exchange.getResponseHeaders().add("X-IA-Creative-ID", "creative-" + unit.getInt("placement_id"));
            exchange.getResponseHeaders().add("X-IA-Campaign-ID", "campaign-" + unit.getInt("unit_id"));
            answer.put("ad", new JSONObject().put("markup", "<div>ad for placement " + unit.getInt("placement_id") + "</div>"));
        } else {
            respond(exchange, 204, null);
            return;
        }
        respond(exchange, 200, answer.toString());
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
