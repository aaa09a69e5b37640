// Backend stand-in (see BackendServer): contact books. Each book keeps contact cards under a hash of
// their content. An update (a gzip'd JSON upload: mode, cards, books) is applied at once:
// "intersect" makes the book hold exactly the uploaded cards (the others are marked deleted),
// "union" adds the uploaded cards and the cards of the listed books. The cards download is a JSON
// array of [hash, {version, created, updated, deleted, card}], reached without the auth header
// through the book's data link.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import backend.BackendServer.HttpError;
import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class ContactsApi implements BackendServer.Api {

    static final String BOOKS = "contact_books";
    static final String UPDATES = "contact_book_updates";
    static final String B = "/api/3/users/{userId}/contacts/books";

    @Override
    public void register(BackendServer s) {
        s.route("GET", B, this::list);
        s.route("POST", B, this::create);
        s.route("GET", B + "/{bookId}", r -> Response.json(bookDto(r.server, book(r))));
        s.route("POST", B + "/{bookId}/updates", this::postUpdate);
        s.route("GET", B + "/{bookId}/updates/{updateId}", this::getUpdate);
        s.route("GET", "/api/3/contacts/data/{key}", this::data);
    }

    /** Book records are stored under "owner/book_id", so each user has books of their own. */
    private static String key(String owner, String bookId) {
        return owner + "/" + bookId;
    }

    private static JsonObject book(Request r) {
        JsonObject b = r.server.store.table(BOOKS).get(key(r.pathUser("userId"), r.param("bookId")));
        if (b == null) throw new HttpError(404, "no such book");
        return b;
    }

    private static String time(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private static String bookPath(JsonObject b) {
        return "/api/3/users/" + b.get("owner").getAsString() + "/contacts/books/" + b.get("book_id").getAsString();
    }

    private static JsonObject link(String href) {
        JsonObject l = new JsonObject();
        l.addProperty("href", href);
        return l;
    }

    private static JsonObject bookDto(BackendServer server, JsonObject b) {
        JsonObject cards = b.getAsJsonObject("cards");
        int count = 0, deleted = 0;
        synchronized (cards) {
            for (Map.Entry<String, JsonElement> e : cards.entrySet()) {
                if (e.getValue().getAsJsonObject().get("deleted").isJsonNull()) count++;
                else deleted++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("book_id", b.get("book_id").getAsString());
        o.addProperty("name", b.get("name").getAsString());
        o.addProperty("created", b.get("created").getAsString());
        o.addProperty("updated", b.get("updated").getAsString());
        o.add("cards_updated", b.get("cards_updated"));
        o.addProperty("cards_count", count);
        o.addProperty("cards_deleted_count", deleted);
        JsonObject links = new JsonObject();
        links.add("self", link(server.url(bookPath(b))));
        links.add("data", link(server.url("/api/3/contacts/data/" + b.get("data_key").getAsString())));
        links.add("updates", link(server.url(bookPath(b) + "/updates/")));
        o.add("_links", links);
        return o;
    }

    private Response list(Request r) {
        String owner = r.pathUser("userId");
        int offset = r.queryInt("offset", 0);
        int limit = r.queryInt("limit", 100);
        JsonArray books = new JsonArray();
        List<JsonObject> all = r.server.store.list(BOOKS);
        all.removeIf(b -> !b.get("owner").getAsString().equals(owner));
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) books.add(bookDto(r.server, all.get(i)));
        JsonObject embedded = new JsonObject();
        embedded.add("books", books);
        JsonObject links = new JsonObject();
        links.add("next", link(r.urlWith("offset", String.valueOf(offset + limit))));
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        o.add("_links", links);
        return Response.json(o);
    }

    /** The request body; the contacts client gzips every body it sends. */
    private static byte[] body(Request r) {
        if (!"gzip".equalsIgnoreCase(r.header("Content-Encoding"))) return r.body;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(r.body))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new HttpError(400, "bad gzip body: " + e);
        }
    }

    private Response create(Request r) {
        String owner = r.pathUser("userId");
        JsonObject req = JsonParser.parseString(new String(body(r), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!req.has("book_id") || req.get("book_id").getAsString().isEmpty()) throw new HttpError(400, "book_id required");
        String bookId = req.get("book_id").getAsString();
        Map<String, JsonObject> books = r.server.store.table(BOOKS);
        synchronized (books) {
            JsonObject b = books.get(key(owner, bookId));
            if (b != null) return Response.json(bookDto(r.server, b));
            String now = time(r.server.store.now());
            b = new JsonObject();
            b.addProperty("owner", owner);
            b.addProperty("book_id", bookId);
            b.addProperty("name", req.has("name") ? req.get("name").getAsString() : bookId);
            b.addProperty("created", now);
            b.addProperty("updated", now);
            b.add("cards_updated", JsonNull.INSTANCE);
            b.addProperty("data_key", r.server.store.newToken());
            b.add("cards", new JsonObject());
            books.put(key(owner, bookId), b);
            return Response.json(201, bookDto(r.server, b));
        }
    }

    /** A card's key: the hash of its content, less the device's own id. */
    static String hash(JsonObject card) {
        JsonObject c = card.deepCopy();
        c.remove("id");
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(c.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject entry(JsonObject card, String created, String updated) {
        JsonObject e = new JsonObject();
        e.addProperty("version", 1);
        e.addProperty("created", created);
        e.addProperty("updated", updated);
        e.add("deleted", JsonNull.INSTANCE);
        e.add("card", card);
        return e;
    }

    private Response postUpdate(Request r) {
        JsonObject b = book(r);
        JsonObject upd = JsonParser.parseString(new String(body(r), StandardCharsets.UTF_8)).getAsJsonObject();
        String mode = upd.has("mode") ? upd.get("mode").getAsString() : "";
        if (!mode.equals("intersect") && !mode.equals("union")) throw new HttpError(400, "unknown mode " + mode);
        String now = time(r.server.store.now());
        JsonObject cards = b.getAsJsonObject("cards");
        synchronized (cards) {
            Set<String> uploaded = new HashSet<>();
            for (JsonElement c : upd.has("cards") ? upd.getAsJsonArray("cards") : new JsonArray()) {
                JsonObject card = c.getAsJsonObject();
                String h = hash(card);
                uploaded.add(h);
                JsonObject e = cards.has(h) ? cards.getAsJsonObject(h) : null;
                if (e == null) {
                    cards.add(h, entry(card, now, now));
                } else {
                    e.add("card", card);
                    if (mode.equals("union") || !e.get("deleted").isJsonNull()) e.addProperty("updated", now);
                    e.add("deleted", JsonNull.INSTANCE);
                }
            }
            if (mode.equals("intersect")) {
                for (Map.Entry<String, JsonElement> e : cards.entrySet()) {
                    JsonObject v = e.getValue().getAsJsonObject();
                    if (!uploaded.contains(e.getKey()) && v.get("deleted").isJsonNull()) {
                        v.addProperty("deleted", now);
                        v.addProperty("updated", now);
                    }
                }
            } else {
                for (JsonElement l : upd.has("books") ? upd.getAsJsonArray("books") : new JsonArray()) {
                    String href = l.getAsString().replaceAll("/+$", "");
                    String otherId = href.substring(href.lastIndexOf('/') + 1);
                    JsonObject other = r.server.store.table(BOOKS).get(key(b.get("owner").getAsString(), otherId));
                    if (other == null || other == b) continue;
                    JsonObject otherCards = other.getAsJsonObject("cards");
                    synchronized (otherCards) {
                        for (Map.Entry<String, JsonElement> e : otherCards.entrySet()) {
                            JsonObject v = e.getValue().getAsJsonObject();
                            if (!v.get("deleted").isJsonNull()) continue;
                            JsonObject mine = cards.has(e.getKey()) ? cards.getAsJsonObject(e.getKey()) : null;
                            if (mine == null) cards.add(e.getKey(), v.deepCopy());
                            else mine.add("deleted", JsonNull.INSTANCE);
                        }
                    }
                }
            }
            b.addProperty("cards_updated", now);
            b.addProperty("updated", now);
        }
        JsonObject u = new JsonObject();
        u.addProperty("state", "done");
        u.addProperty("created", now);
        u.addProperty("updated", now);
        JsonObject result = new JsonObject();
        result.addProperty("status", 200);
        result.addProperty("code", "ok");
        u.add("result", result);
        u.addProperty("book", key(b.get("owner").getAsString(), b.get("book_id").getAsString()));
        String id = r.server.store.insert(UPDATES, u).get("id").getAsString();
        return Response.json(201, updateDto(r.server, b, u, id));
    }

    private static JsonObject updateDto(BackendServer server, JsonObject b, JsonObject u, String id) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"state", "created", "updated", "result"}) o.add(k, u.get(k));
        JsonObject links = new JsonObject();
        links.add("self", link(server.url(bookPath(b) + "/updates/" + id + "/")));
        o.add("_links", links);
        return o;
    }

    private Response getUpdate(Request r) {
        JsonObject b = book(r);
        JsonObject u = r.server.store.get(UPDATES, r.param("updateId"));
        if (u == null || !u.get("book").getAsString().equals(key(b.get("owner").getAsString(), b.get("book_id").getAsString()))) {
            throw new HttpError(404, "no such update");
        }
        return Response.json(updateDto(r.server, b, u, r.param("updateId")));
    }

    private Response data(Request r) {
        for (JsonObject b : r.server.store.list(BOOKS)) {
            if (!b.get("data_key").getAsString().equals(r.param("key"))) continue;
            JsonArray out = new JsonArray();
            JsonObject cards = b.getAsJsonObject("cards");
            synchronized (cards) {
                for (Map.Entry<String, JsonElement> e : cards.entrySet()) {
                    JsonArray pair = new JsonArray();
                    pair.add(e.getKey());
                    pair.add(e.getValue());
                    out.add(pair);
                }
            }
            return Response.bytes(r, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
        throw new HttpError(404, "no such book data");
    }
}
