// In-memory state of the backend stand-in (BackendServer): users and their sessions, named tables of
// JSON records for each part's endpoints, and stored bytes (uploaded content).
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Store {

    private final AtomicLong ids = new AtomicLong(1000);
    /** user id -> user record (login, name, lang, ...). */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** auth token -> user id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** table name -> id -> record, in insertion order. */
    private final Map<String, Map<String, JsonObject>> tables = new ConcurrentHashMap<>();
    /** blob id -> bytes. */
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    /** user id -> file type -> {bytes, count} of what the user keeps stored. */
    private final Map<String, Map<String, long[]>> usage = new ConcurrentHashMap<>();
    /** Quota of every user, in bytes. */
    public volatile long quotaSize = 10L * 1024 * 1024 * 1024;
    /** The app's versions that the update check answers: the current one and the lowest that may run. */
    public volatile String currentVersion = "1.0", minimalVersion = "1.0";
    /** Whether the photos summary offers the resumable upload link; without it the app uploads storage objects. */
    public volatile boolean resumableUploads = true;
    /** Above 0: photo data answers break off after this many bytes, as on a dropped connection. */
    public volatile int downloadsBreakAfter;

    public String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private long lastNow;

    /** Milliseconds, strictly increasing from call to call (so "updated__gt" cursors miss nothing). */
    public synchronized long now() {
        lastNow = Math.max(lastNow + 1, System.currentTimeMillis());
        return lastNow;
    }

    /** True when userId may act for owner: the same user, or a member of the family whose shared user owner is. */
    public boolean mayActFor(String userId, String owner) {
        if (owner.equals(userId)) return true;
        for (JsonObject f : list("families")) {
            if (f.get("shared_user_id").getAsString().equals(owner)) {
                for (com.google.gson.JsonElement m : f.getAsJsonArray("members")) {
                    if (m.getAsJsonObject().get("user_id").getAsString().equals(userId)) return true;
                }
            }
        }
        return false;
    }

    public String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- users and sessions ----

    /** The user with this login, made on first sign-in. */
    public synchronized JsonObject userByLogin(String login) {
        for (JsonObject u : users.values()) {
            if (login.equals(u.get("login").getAsString())) return u;
        }
        JsonObject u = new JsonObject();
        String id = newId();
        u.addProperty("id", id);
        u.addProperty("login", login);
        u.addProperty("name", login);
        u.addProperty("lang", "en");
        u.addProperty("created", System.currentTimeMillis());
        users.put(id, u);
        return u;
    }

    public JsonObject user(String id) {
        return users.get(id);
    }

    /** Signs the user with this login in: a new session token. */
    public String createSession(String login) {
        String token = newToken();
        tokens.put(token, userByLogin(login).get("id").getAsString());
        return token;
    }

    public String userForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public void endSession(String token) {
        if (token != null) tokens.remove(token);
    }

    /** Counts bytes and items a user stores (negative deltas on delete); type as in storage_stat. */
    public void addUsage(String userId, String type, long bytes, long count) {
        Map<String, long[]> byType = usage.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
        synchronized (byType) {
            long[] v = byType.computeIfAbsent(type, k -> new long[2]);
            v[0] += bytes;
            v[1] += count;
        }
    }

    /** file type -> {bytes, count} for a user. */
    public Map<String, long[]> usage(String userId) {
        Map<String, long[]> byType = usage.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
        synchronized (byType) {
            Map<String, long[]> copy = new java.util.TreeMap<>();
            byType.forEach((k, v) -> copy.put(k, v.clone()));
            return copy;
        }
    }

    public long storageSize(String userId) {
        long sum = 0;
        for (long[] v : usage(userId).values()) sum += v[0];
        return sum;
    }

    // ---- tables ----

    public Map<String, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>()));
    }

    /** Stores a record under a new id (its "id" field) and returns it. */
    public JsonObject insert(String table, JsonObject record) {
        String id = newId();
        record.addProperty("id", id);
        table(table).put(id, record);
        return record;
    }

    public JsonObject get(String table, String id) {
        return id == null ? null : table(table).get(id);
    }

    public JsonObject remove(String table, String id) {
        return table(table).remove(id);
    }

    /** A snapshot of a table's records, in insertion order. */
    public List<JsonObject> list(String table) {
        Map<String, JsonObject> t = table(table);
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    // ---- bytes ----

    public String putBlob(byte[] data) {
        String id = newId();
        blobs.put(id, data);
        return id;
    }

    public void putBlob(String id, byte[] data) {
        blobs.put(id, data);
    }

    public byte[] blob(String id) {
        return id == null ? null : blobs.get(id);
    }

    public void removeBlob(String id) {
        if (id != null) blobs.remove(id);
    }
}
