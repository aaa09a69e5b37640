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

    public String newId() {
        return String.valueOf(ids.incrementAndGet());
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
