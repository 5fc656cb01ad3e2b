package kr.co.sysavan.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * STAND-IN for the membership REST server and the product (interactive / ptv) REST servers, which
 * can't be had here. It listens on 127.0.0.1 only and serves:
 * <ul>
 * <li>POST /api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name} (Google and Amazon bodies)</li>
 * <li>GET /api/iapreceipt/v1/delete_iapreceipts/{market_name}?rg_token=&amp;owner_uid=</li>
 * <li>GET /api/appservice/v1/owned_items/{market_name}/{package_name}[/{rg_token}]?show_all=</li>
 * <li>GET /api/appservice/v1/products/{market_name}/{package_name}?access_token=&amp;rg_token=&amp;status=&amp;lang=
 * (the page of this server's product site, "interactive" or "ptv": the app talks to one product
 * server, at the same address as the membership one)</li>
 * <li>GET /images/{image_id}_{size}.png, a solid placeholder for the catalog's images</li>
 * </ul>
 * Malformed or unknown requests get HTTP 400 / 401 / 404 / 405. Data: {@link Store}; catalog:
 * catalog.json beside this file.
 * Run from the project root (the catalog path is relative to it), port and site optional (8090, interactive):
 * {@code mvn -q compile exec:java -Dexec.mainClass=kr.co.sysavan.stubs.server.StandInServer -Dexec.arguments=8090,interactive}
 */
public final class StandInServer {

    public static final String DEFAULT_CATALOG = "stubs/kr/co/sysavan/stubs/server/catalog.json";

    private final Gson gson = new Gson();
    private final Store store;
    private final String site;
    private HttpServer server;

    /** A server of the given product site ("interactive" or "ptv") with the catalog at DEFAULT_CATALOG. */
    public StandInServer(String site) throws IOException {
        this(site, Path.of(DEFAULT_CATALOG));
    }

    public StandInServer(String site, Path catalog) throws IOException {
        if (!site.equals("interactive") && !site.equals("ptv")) throw new IllegalArgumentException(site);
        this.site = site;
        this.store = new Store(catalog);
    }

    /** Starts on 127.0.0.1; port 0 takes a free port (see {@link #port()}). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StandInServer s = new StandInServer(args.length > 1 ? args[1] : "interactive");
        s.start(port);
        System.out.println("Stand-in membership and " + s.site + " product server on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.size() == 2 && path.get(0).equals("images") && path.get(1).endsWith(".png")) {
                send(exchange, 200, "image/png", image(path.get(1)));
                return;
            }
            String route = String.join("/", path.subList(0, Math.min(4, path.size())));
            JsonObject answer;
            if (route.equals("api/iapreceipt/v1/register_iapreceipts") && path.size() == 6) {
                requireMethod(method, "POST");
                answer = register(exchange, market(path.get(4)), path.get(5));
            } else if (route.equals("api/iapreceipt/v1/delete_iapreceipts") && path.size() == 5) {
                requireMethod(method, "GET");
                answer = delete(market(path.get(4)), query);
            } else if (route.equals("api/appservice/v1/owned_items") && (path.size() == 6 || path.size() == 7)) {
                requireMethod(method, "GET");
                String owner = path.size() == 7 ? store.ownerOfRgToken(path.get(6))
                        : Store.ownerOfAccessToken(bearer(exchange));
                market(path.get(4));
                answer = ownedItems(owner, path.get(5), Boolean.parseBoolean(query.get("show_all")));
            } else if (route.equals("api/appservice/v1/products") && path.size() == 6) {
                requireMethod(method, "GET");
                answer = products(exchange, market(path.get(4)), path.get(5), query);
            } else {
                throw new Store.HttpError(404, "no such endpoint");
            }
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Store.HttpError e) {
            error(exchange, e.status, e.getMessage());
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException e) {
            // A body that is no JSON or of the wrong shape (a string where an object belongs, ...).
            error(exchange, 400, "malformed request: " + e);
        } catch (RuntimeException e) {
            error(exchange, 500, e.toString());
        }
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("result", false);
        error.addProperty("error_msg", message);
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(error).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject register(HttpExchange exchange, String market, String packageName) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String owner = authorization == null ? null : Store.ownerOfAccessToken(bearer(exchange));
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject data = body.getAsJsonObject("receipt_data");
        if (data == null || !data.has("receipts")) throw new Store.HttpError(400, "no receipt_data.receipts");
        boolean amazon = market.equals("amazon");
        String amazonUser = amazon ? required(data, "user_id") : null;
        List<String[]> sent = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("receipts")) {
            JsonObject r = e.getAsJsonObject();
            sent.add(new String[]{required(r, "inapp_id"), required(r, amazon ? "receipt_id" : "purchase_token"),
                    required(r, "type")});
        }
        Store.Registered registered = store.register(owner, market, packageName, amazonUser, sent);

        JsonObject answer = new JsonObject();
        answer.addProperty("offline_expires_date", store.offlineExpiresDate());
        answer.add("owned_items_of_receipts", items(registered.ofReceipts));
        answer.add("owned_items", items(store.owned(registered.owner, packageName, false)));
        answer.addProperty("result", true);
        answer.addProperty("rg_token", Store.rgTokenOf(registered.owner));
        return answer;
    }

    private JsonObject delete(String market, Map<String, String> query) {
        List<String> owners = new ArrayList<>();
        if (query.containsKey("rg_token")) owners.add(store.ownerOfRgToken(query.get("rg_token")));
        if (query.containsKey("owner_uid")) {
            try {
                owners.add("uid:" + Long.parseLong(query.get("owner_uid")));
            } catch (NumberFormatException e) {
                throw new Store.HttpError(400, "owner_uid is not a number");
            }
        }
        if (owners.isEmpty()) throw new Store.HttpError(400, "neither rg_token nor owner_uid");
        int[] removed = store.delete(market, owners);
        JsonObject count = new JsonObject();
        count.addProperty("owned_items", removed[0]);
        count.addProperty("iap_receipts", removed[1]);
        JsonObject answer = new JsonObject();
        answer.add("deleted_owneditem_count", count);
        return answer;
    }

    private JsonObject ownedItems(String owner, String packageName, boolean showAll) {
        JsonObject answer = new JsonObject();
        answer.addProperty("offline_expires_date", store.offlineExpiresDate());
        answer.add("owned_items", items(store.owned(owner, packageName, showAll)));
        answer.addProperty("result", true);
        return answer;
    }

    private JsonObject products(HttpExchange exchange, String market, String packageName, Map<String, String> query) {
        String status = query.get("status");
        if (!"test".equals(status) && !"live".equals(status)) throw new Store.HttpError(400, "status must be test or live");
        String owner = null;
        if (query.containsKey("access_token")) owner = Store.ownerOfAccessToken(query.get("access_token"));
        else if (query.containsKey("rg_token")) owner = store.ownerOfRgToken(query.get("rg_token"));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String imageBase = "http://" + (host != null ? host : "127.0.0.1:" + port());
        JsonObject answer = new JsonObject();
        answer.add("product_page", store.page(site, market, packageName, owner,
                query.getOrDefault("lang", ""), status.equals("test"), imageBase));
        return answer;
    }

    private static JsonArray items(List<Store.Receipt> receipts) {
        JsonArray items = new JsonArray();
        for (Store.Receipt r : receipts) items.add(Store.ownedItemJson(r));
        return items;
    }

    private static String market(String market) {
        if (!Store.MARKETS.contains(market)) throw new Store.HttpError(404, "unknown market " + market);
        return market;
    }

    private static void requireMethod(String method, String wanted) {
        if (!method.equals(wanted)) throw new Store.HttpError(405, method + " not allowed");
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw new Store.HttpError(401, "no bearer access token");
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    private static String required(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || e.getAsString().isEmpty()) throw new Store.HttpError(400, "missing " + name);
        return e.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** A solid square whose colour follows the image id, so different images tell apart. */
    private static byte[] image(String name) throws IOException {
        int size = name.endsWith("_small.png") ? 32 : name.endsWith("_large.png") ? 256 : 128;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.substring(0, Math.max(0, name.lastIndexOf('_'))).hashCode() & 0x7f7f7f) | 0x404040;
        int[] row = new int[size];
        Arrays.fill(row, rgb);
        for (int y = 0; y < size; y++) img.setRGB(0, y, size, 1, row, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
