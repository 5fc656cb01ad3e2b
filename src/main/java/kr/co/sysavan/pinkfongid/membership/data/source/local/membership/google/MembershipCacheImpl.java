/*
 * Stores a membership cache in a key-value Storage under fixed keys: the owned items as Gson JSON,
 * an offline expiry time in epoch seconds, a token and a token hash. getOwnedItems first checks
 * isOfflineExpired and wipes the stored list when the expiry time is missing or past. Otherwise it
 * parses and filters the stored JSON, and writes the filtered list back when any entry was
 * dropped. clear resets every key through the setters, so the expiry falls back to its -1 "unset"
 * value.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership.google;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import kr.co.sysavan.pinkfongid.membership.util.Logger;
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.OwnedItemKt;
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage;
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache;

public final class MembershipCacheImpl implements MembershipCache {

    public static final String OFFLINE_EXPIRES_DATE = "offline_expires_date_v2";
    public static final String OWNED_ITEM = "owned_item_v2";
    public static final String RG_TOKEN = "rg_token_v2";
    public static final String TOKEN_HASH = "token_hash_v2";
    private final Storage storage;
    private final Gson gson;

    public MembershipCacheImpl(Storage storage) {
        Intrinsics.checkNotNullParameter(storage, "storage");
        this.storage = storage;
        this.gson = new Gson();
    }

    /**
     * A missing expiry (-1) counts as expired. The stored value is compared in seconds: a stored
     * 1000 against a clock of 1001000 ms (1001 s) is expired.
     */
    private final boolean isOfflineExpired() {
        boolean isExpired = true;
        Logger logger;
        String string;
        long expiresDate = this.storage.getLong(OFFLINE_EXPIRES_DATE, -1L);
        if (expiresDate == -1) {
            logger = Logger.INSTANCE;
            string = "[Is expired owned] null";
        } else {
            isExpired = expiresDate < System.currentTimeMillis() / 1000;
            logger = Logger.INSTANCE;
            string = "[Is expired owned] owned item is expired? " + isExpired;
        }
        logger.log(string);
        return isExpired;
    }

    @Override
    public List<OwnedItem> getOwnedItems() {
        // Expiry clears the stored list, so once the offline period ends the items cannot be read
        // again even if the clock is later set back.
        if (isOfflineExpired()) {
            this.storage.setString(OWNED_ITEM, (String) null);
            return null;
        }
        String json = this.storage.getString(OWNED_ITEM, (String) null);
        if (json != null) {
            TypeToken<?> parameterized = TypeToken.getParameterized(List.class, OwnedItem.class);
            Intrinsics.checkNotNullExpressionValue(parameterized, "TypeToken.getParameteriz…a, OwnedItem::class.java)");
            Type type = parameterized.getType();
            List<OwnedItem> list;
            try {
                List parsed = (List) this.gson.fromJson(json, type);
                Logger.INSTANCE.log("[Local owned item] " + parsed);
                list = parsed;
            } catch (Exception e) {
                e.printStackTrace();
                this.storage.setString(OWNED_ITEM, (String) null);
                return null;
            }
            // A stored "null" parses to null, which filters to no items.
            List<OwnedItem> filtered = OwnedItemKt.filterActive(list);
            // Written back only when filtering removed entries or the parse gave null; for
            // example, 3 stored items with 1 inactive stores the 2 that remain.
            if (list == null || list.size() != filtered.size()) {
                this.storage.setString(OWNED_ITEM, this.gson.toJson(filtered));
            }
            return filtered;
        }
        Logger.INSTANCE.log("[Local owned item] is null");
        return null;
    }

    @Override
    public void setOfflineExpiresDate(long j) {
        this.storage.setLong(OFFLINE_EXPIRES_DATE, j);
    }

    @Override
    public void setRgToken(String rgToken) {
        this.storage.setString(RG_TOKEN, rgToken);
    }

    @Override
    public void setOwnedItems(List<OwnedItem> list) {
        this.storage.setString(OWNED_ITEM, this.gson.toJson(list));
    }

    @Override
    public String getRgToken() {
        return this.storage.getString(RG_TOKEN, null);
    }

    @Override
    public long getOfflineExpiresDate() {
        return this.storage.getLong(OFFLINE_EXPIRES_DATE, -1L);
    }

    @Override
    public String getTokenHash() {
        return this.storage.getString(TOKEN_HASH, null);
    }

    /**
     * False when no hash is stored, so any token counts as unregistered.
     */
    @Override
    public boolean isRegister(String tokenHash) {
        String current = this.storage.getString(TOKEN_HASH, (String) null);
        return current != null && current.equals(tokenHash);
    }

    @Override
    public void setTokenHash(String tokenHash) {
        this.storage.setString(TOKEN_HASH, tokenHash);
    }

    @Override
    public void clear() {
        setOwnedItems((List<OwnedItem>) null);
        // -1 is the value isOfflineExpired treats as "no expiry stored", so the next getOwnedItems
        // also erases the items.
        setOfflineExpiresDate(-1L);
        setRgToken((String) null);
        setTokenHash((String) null);
    }
}
