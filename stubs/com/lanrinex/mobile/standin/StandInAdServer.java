// Stand-in ad server (an ad service is not rebuilt). Runs in-process on 127.0.0.1 and a free port, answers
// OpenRTB bid requests from a demand file, and records and prints the bid requests, win notices, ad-loaded
// events and error logs that reach it. Demand file: {"<ad unit id>": [{"bidder", "price", "markup", "adDomain",
// "creativeId", "video", "reward": {"type", "count"}}]}.
package com.lanrinex.mobile.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInAdServer {
    public final List<JSONObject> bidRequests = new CopyOnWriteArrayList<>();
    /** The query of each win notice: bid=<bid id>. */
    public final List<String> winNotices = new CopyOnWriteArrayList<>();
    /** The query of each ad-loaded event: bid=<bid id>&duration=<load time in ms>. */
    public final List<String> loadedEvents = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    private final JSONObject demand;
    private final HttpServer server;

    public StandInAdServer(String demandFile) throws IOException, JSONException {
        demand = new JSONObject(Files.readString(Paths.get(demandFile)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/openrtb2/auction", this::auction);
        server.createContext("/win", exchange -> record(exchange, winNotices, "win notice"));
        server.createContext("/loaded", exchange -> record(exchange, loadedEvents, "ad loaded"));
        server.createContext("/log", exchange -> {
            try {
                logs.add(print("error log", new JSONObject(read(exchange))));
                respond(exchange, 200, "");
            } catch (JSONException e) {
                respond(exchange, 400, e.getMessage());
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each imp gets the bids configured for its tagid at or above its bidfloor; no bid answers 204. */
    private void auction(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(read(exchange));
            bidRequests.add(print("bid request", request));
            JSONArray seatBids = new JSONArray();
            JSONArray imps = request.getJSONArray("imp");
            for (int i = 0; i < imps.length(); i++) {
                JSONObject imp = imps.getJSONObject(i);
                JSONArray bids = demand.optJSONArray(imp.optString("tagid"));
                for (int j = 0; bids != null && j < bids.length(); j++) {
                    if (bids.getJSONObject(j).getDouble("price") >= imp.optDouble("bidfloor", 0)) {
                        seatBids.put(seatBid(imp.optString("id"), bids.getJSONObject(j)));
                    }
                }
            }
            String response = new JSONObject().put("id", request.getString("id")).put("seatbid", seatBids).toString();
            respond(exchange, seatBids.length() == 0 ? 204 : 200, seatBids.length() == 0 ? "" : response);
        } catch (JSONException e) {
            respond(exchange, 400, e.getMessage());
        }
    }

    private JSONObject seatBid(String impId, JSONObject configured) throws JSONException {
        String bidId = UUID.randomUUID().toString();
        JSONObject prebid = new JSONObject()
                .put("type", configured.optBoolean("video") ? "video" : "banner")
                .put("events", new JSONObject().put("loaded", getUrl() + "/loaded?bid=" + bidId));
        if (configured.has("reward")) {
            prebid.put("passthrough", new JSONObject().put("reward", configured.get("reward")));
        }
        JSONObject bid = new JSONObject()
                .put("id", bidId)
                .put("impid", impId)
                .put("price", configured.getDouble("price"))
                .put("adm", configured.optString("markup"))
                .put("adomain", new JSONArray().put(configured.optString("adDomain")))
                .put("crid", configured.optString("creativeId"))
                .put("nurl", getUrl() + "/win?bid=" + bidId)
                .put("ext", new JSONObject().put("prebid", prebid));
        return new JSONObject().put("seat", configured.getString("bidder")).put("bid", new JSONArray().put(bid));
    }

    private void record(HttpExchange exchange, List<String> records, String what) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        records.add(query);
        System.out.println("[ad server] " + what + ": " + query);
        respond(exchange, 200, "");
    }

    private static JSONObject print(String what, JSONObject json) {
        System.out.println("[ad server] " + what + ": " + json);
        return json;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
