package kr.co.sysavan.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the data of the membership and product REST servers, which can't be had here: the
 * receipts registered per owner (kept in memory), the owned items computed from them, and the
 * product pages built from the catalog data file with each product's flags for the asking owner.
 *
 * Owners: a signed-in user is "uid:<owner uid>" (read from the access token, see
 * {@link #ownerOfAccessToken}); an anonymous owner is "rg:<rg token>", with a token this store gives.
 * A receipt is bound to the first owner that registers it; an anonymous owner's receipts move to the
 * user who signs in and registers them, a user's receipts stay with that user.
 */
final class Store {

    /** A request the store can't serve; the server answers it with this HTTP status. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One registered store purchase. */
    static final class Receipt {
        final String market;
        final String packageName;
        final String sku;
        final String token;
        final String type;
        final Long expiresDate; // epoch seconds, null = no expiry
        String owner;

        Receipt(String market, String packageName, String sku, String token, String type, Long expiresDate, String owner) {
            this.market = market;
            this.packageName = packageName;
            this.sku = sku;
            this.token = token;
            this.type = type;
            this.expiresDate = expiresDate;
            this.owner = owner;
        }

        boolean isActive(long now) {
            return expiresDate == null || expiresDate > now;
        }

        String key() {
            return market + "/" + token;
        }
    }

    /** What a register call gives back. */
    static final class Registered {
        final String owner;
        final List<Receipt> ofReceipts;

        Registered(String owner, List<Receipt> ofReceipts) {
            this.owner = owner;
            this.ofReceipts = ofReceipts;
        }
    }

    static final Set<String> MARKETS = Set.of("google_play", "amazon");

    private final JsonObject catalog;
    private final Map<String, JsonObject> skus = new HashMap<>();
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();
    /** Receipts each owner has presented, bound to it or not. */
    private final Map<String, Set<String>> presented = new HashMap<>();
    /** Anonymous owner of each Amazon store user. */
    private final Map<String, String> amazonUsers = new HashMap<>();
    private final Set<String> rgTokens = new HashSet<>();

    Store(Path catalogFile) throws IOException {
        catalog = JsonParser.parseString(Files.readString(catalogFile, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement sku : catalog.getAsJsonArray("skus")) {
            skus.put(sku.getAsJsonObject().get("inapp_id").getAsString(), sku.getAsJsonObject());
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    long offlineExpiresDate() {
        return now() + catalog.get("offline_expires_days").getAsLong() * 24L * 3600L;
    }

    /**
     * The stand-in sign-in service's access tokens end in the signed-in user's id
     * ("pid-token-<userID>", see PinkfongID in stubs); any other non-empty token is an owner of its
     * own.
     */
    static String ownerOfAccessToken(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) throw new HttpError(401, "no access token");
        Matcher uid = Pattern.compile("(\\d{1,18})$").matcher(accessToken);
        return uid.find() ? "uid:" + Long.parseLong(uid.group(1)) : "token:" + accessToken;
    }

    String ownerOfRgToken(String rgToken) {
        if (!rgTokens.contains(rgToken)) throw new HttpError(404, "unknown rg token");
        return "rg:" + rgToken;
    }

    static String rgTokenOf(String owner) {
        return owner.startsWith("rg:") ? owner.substring(3) : null;
    }

    private JsonObject sku(String sku) {
        JsonObject info = skus.get(sku);
        if (info == null) throw new HttpError(400, "unknown inapp_id " + sku);
        return info;
    }

    /**
     * Registers the receipts one store sent (each a {"inapp_id", "token", "type"} triple, already
     * checked) for the signed-in owner, or for an anonymous owner when signedIn is null.
     */
    synchronized Registered register(String signedIn, String market, String packageName, String amazonUserId,
                                     List<String[]> sent) {
        for (String[] r : sent) sku(r[0]);
        String owner = signedIn;
        if (owner == null && amazonUserId != null) owner = amazonUsers.get(amazonUserId);
        for (int i = 0; owner == null && i < sent.size(); i++) {
            Receipt known = receipts.get(market + "/" + sent.get(i)[1]);
            if (known != null && known.owner.startsWith("rg:")) owner = known.owner;
        }
        if (owner == null) {
            String rgToken = UUID.randomUUID().toString();
            rgTokens.add(rgToken);
            owner = "rg:" + rgToken;
        }
        if (signedIn == null && amazonUserId != null) amazonUsers.put(amazonUserId, owner);

        long now = now();
        List<Receipt> of = new ArrayList<>();
        for (String[] r : sent) {
            Receipt receipt = receipts.get(market + "/" + r[1]);
            if (receipt == null) {
                JsonElement days = sku(r[0]).get("period_days");
                Long expires = days == null ? null : now + days.getAsLong() * 24L * 3600L;
                receipt = new Receipt(market, packageName, r[0], r[1], r[2], expires, owner);
                receipts.put(receipt.key(), receipt);
            } else if (signedIn != null && receipt.owner.startsWith("rg:")) {
                receipt.owner = signedIn;
            }
            presented.computeIfAbsent(owner, k -> new HashSet<>()).add(receipt.key());
            if (receipt.isActive(now)) of.add(receipt);
        }
        return new Registered(owner, of);
    }

    /** The owner's items in this app: the active ones, or all with showAll. */
    synchronized List<Receipt> owned(String owner, String packageName, boolean showAll) {
        long now = now();
        List<Receipt> out = new ArrayList<>();
        for (Receipt r : receipts.values()) {
            if (r.owner.equals(owner) && r.packageName.equals(packageName) && (showAll || r.isActive(now))) out.add(r);
        }
        return out;
    }

    /** Removes the market's receipts of the owners; answers {owned items, receipts} removed. */
    synchronized int[] delete(String market, List<String> owners) {
        long now = now();
        int items = 0;
        int removed = 0;
        for (var it = receipts.values().iterator(); it.hasNext(); ) {
            Receipt r = it.next();
            if (r.market.equals(market) && owners.contains(r.owner)) {
                if (r.isActive(now)) items++;
                removed++;
                it.remove();
            }
        }
        for (Set<String> keys : presented.values()) keys.retainAll(receipts.keySet());
        return new int[]{items, removed};
    }

    static JsonObject ownedItemJson(Receipt r) {
        JsonObject item = new JsonObject();
        item.addProperty("inapp_id", r.sku);
        item.addProperty("type", r.type);
        item.addProperty("expires_date", r.expiresDate);
        return item;
    }

    /**
     * The product page of a site ("interactive" or "ptv") for the asking owner (null = nobody), in
     * the asked language where the catalog has it; pre-live products only with status "test".
     */
    synchronized JsonObject page(String site, String market, String packageName, String owner, String lang,
                                 boolean test, String imageBase) {
        JsonObject source = catalog.getAsJsonObject("pages").getAsJsonObject(site);
        long now = now();
        List<Receipt> own = new ArrayList<>();
        List<Receipt> ofOthers = new ArrayList<>();
        if (owner != null) {
            own = owned(owner, packageName, false);
            for (String key : presented.getOrDefault(owner, Set.of())) {
                Receipt r = receipts.get(key);
                if (r != null && !r.owner.equals(owner) && r.packageName.equals(packageName) && r.isActive(now)) {
                    ofOthers.add(r);
                }
            }
        }

        JsonObject page = new JsonObject();
        JsonObject header = source.getAsJsonObject("navigation_header").deepCopy();
        header.add("top_banner_image", imageUrl(header.get("top_banner_image"), imageBase));
        if (header.get("detail_images").isJsonArray()) {
            JsonArray images = new JsonArray();
            for (JsonElement id : header.getAsJsonArray("detail_images")) images.add(imageUrl(id, imageBase));
            header.add("detail_images", images);
        }
        page.add("navigation_header", header);

        JsonArray products = new JsonArray();
        for (JsonElement e : source.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (flag(p, "pre_live") && !test) continue;
            String sku = p.get("inapp").getAsString();
            JsonObject info = sku(sku);
            String kind = info.get("kind").getAsString();
            String group = info.has("group") ? info.get("group").getAsString() : null;

            JsonObject out = new JsonObject();
            out.addProperty("title", text(p.getAsJsonObject("title"), lang));
            out.addProperty("order", p.get("order").getAsInt());
            out.add("badge", p.has("badge") ? p.get("badge") : JsonNull.INSTANCE);
            out.add("thumbnail", imageUrl(p.get("thumbnail"), imageBase));
            JsonObject inApp = new JsonObject();
            inApp.addProperty("inapp_id", sku);
            if (p.has("original_price_inapp")) {
                JsonObject original = new JsonObject();
                original.addProperty("inapp_id", p.get("original_price_inapp").getAsString());
                out.add("original_price_inapp", original);
            }

            boolean here = false;
            boolean otherStore = false;
            Receipt upgradeHere = null;
            Receipt upgradeOtherStore = null;
            for (Receipt r : own) {
                boolean sameStore = r.market.equals(market);
                if (r.sku.equals(sku)) {
                    if (sameStore) here = true; else otherStore = true;
                } else if (group != null && group.equals(groupOf(r.sku))) {
                    if (sameStore) upgradeHere = r; else upgradeOtherStore = r;
                }
            }
            boolean subscribed = here || otherStore;
            boolean byOther = false;
            for (Receipt r : ofOthers) byOther |= r.sku.equals(sku);
            // An up/downgrade in the same store replaces that store's earlier purchase.
            if (!subscribed && upgradeHere != null) {
                inApp.addProperty("old_inapp_id", upgradeHere.sku);
                inApp.addProperty("old_purchase_token", upgradeHere.token);
            }
            out.add("inapp", inApp);
            out.addProperty("is_subscribed", here);
            out.addProperty("is_subscribed_from_other_stores", otherStore && !here);
            out.addProperty("is_ready_for_down_up_grade", !subscribed && upgradeHere != null);
            out.addProperty("is_ready_for_down_up_grade_from_other_store",
                    !subscribed && upgradeHere == null && upgradeOtherStore != null);
            out.addProperty("is_scheduled_sale", flag(p, "scheduled_sale"));
            out.addProperty("is_not_supported_country", flag(p, "not_supported_country"));
            out.addProperty("is_binding_total_subs_by_other_id", kind.equals("TOTAL_SUBS") && byOther);
            out.addProperty("is_binding_total_subs_by_current_id", kind.equals("TOTAL_SUBS") && subscribed);
            if (site.equals("ptv")) {
                out.addProperty("is_binding_ptv_subs_by_other_id", kind.equals("PTV_SUBS") && byOther);
                out.addProperty("is_binding_ptv_subs_by_current_id", kind.equals("PTV_SUBS") && subscribed);
            } else {
                out.addProperty("type", kind);
                out.addProperty("is_binding_nc_item_by_other_id", kind.equals("NC_ITEM") && byOther);
            }
            products.add(out);
        }
        page.add("products", products);

        JsonArray notices = new JsonArray();
        for (JsonElement e : source.getAsJsonArray("notices")) {
            JsonObject notice = new JsonObject();
            notice.addProperty("title", text(e.getAsJsonObject().getAsJsonObject("title"), lang));
            notice.addProperty("description", text(e.getAsJsonObject().getAsJsonObject("description"), lang));
            notices.add(notice);
        }
        page.add("notices", notices);
        return page;
    }

    private String groupOf(String sku) {
        JsonElement group = skus.containsKey(sku) ? skus.get(sku).get("group") : null;
        return group == null ? null : group.getAsString();
    }

    private static boolean flag(JsonObject p, String name) {
        return p.has(name) && p.get(name).getAsBoolean();
    }

    private String text(JsonObject texts, String lang) {
        JsonElement t = texts.has(lang) ? texts.get(lang) : texts.get(catalog.get("default_lang").getAsString());
        return t.getAsString();
    }

    /** An image of the catalog, served by this server as a placeholder (see StandInServer). */
    private static JsonElement imageUrl(JsonElement id, String imageBase) {
        if (id == null || id.isJsonNull()) return JsonNull.INSTANCE;
        JsonObject url = new JsonObject();
        url.addProperty("image_id", id.getAsString());
        for (String size : new String[]{"small", "medium", "large"}) {
            url.addProperty(size, imageBase + "/images/" + id.getAsString() + "_" + size + ".png");
        }
        return url;
    }
}
