// Backend stand-in (see BackendServer): contact books. A user's books (ids chosen by the client), and
// updates posted to a book as JSON {version, mode, books[], cards[]} (gzip allowed): "intersect"
// makes the book hold exactly the posted cards (the others are kept as deleted), "union" adds the
// posted cards and those of the listed books. A card's key is the hash of its content; cards posted
// by an update carry that update's time as "updated". The book's data link serves
// [[hash, {version, created, updated, deleted?, card}], ...].
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import backend.BackendServer.HttpError;
import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class ContactsApi implements BackendServer.Api {

    static final String BOOKS = "contact_books";
    static final String UPDATES = "contact_updates";
    static final String B = "/api/3/users/{userId}/contacts/books";

    @Override
    public void register(BackendServer s) {
        s.route("GET", B, this::list);
        s.route("POST", B, this::create);
        s.route("GET", B + "/{bookId}", r -> Response.json(bookDto(r.server, book(r))));
        s.route("POST", B + "/{bookId}/updates", this::postUpdate);
        s.route("GET", B + "/{bookId}/updates", this::updates);
        s.route("GET", B + "/{bookId}/updates/{updateId}", this::update);
        s.route("GET", "/contacts-data/{key}/{userId}/{bookId}", this::data);
    }

    /** The request body as text; the contacts client gzips every body it sends (Content-Encoding). */
    private static String bodyText(Request r) {
        if (!"gzip".equalsIgnoreCase(r.header("Content-Encoding"))) return r.bodyText();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(r.body))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HttpError(400, "bad gzip body: " + e);
        }
    }

    private static String key(String uid, String bookId) {
        return uid + "/" + bookId;
    }

    private static JsonObject book(Request r) {
        String uid = r.pathUser("userId");
        JsonObject b = r.server.store.table(BOOKS).get(key(uid, r.param("bookId")));
        if (b == null) throw new HttpError(404, "no such book");
        return b;
    }

    static JsonObject bookDto(BackendServer s, JsonObject b) {
        JsonObject o = new JsonObject();
        o.add("book_id", b.get("book_id"));
        o.add("name", b.get("name"));
        o.add("created", b.get("created"));
        o.add("updated", b.get("updated"));
        o.add("cards_updated", b.get("cards_updated"));
        int live = 0, deleted = 0;
        for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("cards").entrySet()) {
            if (e.getValue().getAsJsonObject().has("deleted")) deleted++;
            else live++;
        }
        o.addProperty("cards_count", live);
        o.addProperty("cards_deleted_count", deleted);
        String self = "/api/3/users/" + b.get("user").getAsString() + "/contacts/books/" + b.get("book_id").getAsString();
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(s.url(self + "/")));
        links.add("data", AccountApi.href(s.url("/contacts-data/" + b.get("secret").getAsString() + "/"
                + b.get("user").getAsString() + "/" + b.get("book_id").getAsString())));
        links.add("updates", AccountApi.href(s.url(self + "/updates/")));
        links.add("uncompleted_updates", AccountApi.href(s.url(self + "/updates/?state=uncompleted")));
        o.add("_links", links);
        return o;
    }

    /** GET books?offset&limit */
    private Response list(Request r) {
        String uid = r.pathUser("userId");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject b : r.server.store.list(BOOKS)) if (b.get("user").getAsString().equals(uid)) all.add(b);
        return PhotosApi.page(r, all, "books", b -> bookDto(r.server, b));
    }

    /** POST books/ {book_id, name}; 409 when the id is taken. */
    private Response create(Request r) {
        String uid = r.pathUser("userId");
        JsonObject body = JsonParser.parseString(bodyText(r)).getAsJsonObject();
        String id = body.has("book_id") ? body.get("book_id").getAsString() : "";
        if (id.isBlank()) throw new HttpError(400, "book_id is required");
        String now = Instant.now().toString();
        JsonObject b = new JsonObject();
        b.addProperty("user", uid);
        b.addProperty("book_id", id);
        b.addProperty("name", body.has("name") ? body.get("name").getAsString() : id);
        b.addProperty("created", now);
        b.addProperty("updated", now);
        b.add("cards_updated", com.google.gson.JsonNull.INSTANCE);
        b.addProperty("secret", r.server.store.newToken());
        b.add("cards", new JsonObject());
        if (r.server.store.table(BOOKS).putIfAbsent(key(uid, id), b) != null) throw new HttpError(409, "the book exists");
        return Response.json(201, bookDto(r.server, b));
    }

    /** The hash that keys a card: SHA-1 of its content with sorted keys, less the device's id and hash. */
    static String cardHash(JsonObject card) throws Exception {
        JsonObject c = card.deepCopy();
        c.remove("id");
        c.remove("hash");
        byte[] d = MessageDigest.getInstance("SHA-1").digest(BackendServer.GSON.toJson(sorted(c)).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(d);
    }

    private static JsonElement sorted(JsonElement e) {
        if (e.isJsonObject()) {
            TreeMap<String, JsonElement> m = new TreeMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), sorted(x.getValue()));
            JsonObject o = new JsonObject();
            m.forEach(o::add);
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(sorted(x));
            return a;
        }
        return e;
    }

    private static final Pattern BOOK = Pattern.compile("/api/3/users/(\\d+)/contacts/books/([^/?]+)");

    /** POST books/{id}/updates/: applies the update at once and answers its state (done). */
    private Response postUpdate(Request r) throws Exception {
        JsonObject b = book(r);
        String uid = b.get("user").getAsString();
        Store store = r.server.store;
        JsonObject up = new JsonObject();
        up.addProperty("user", uid);
        up.add("book_id", b.get("book_id"));
        String now = Instant.now().toString();
        up.addProperty("created", now);
        JsonObject result = new JsonObject();
        try {
            JsonObject body = JsonParser.parseString(bodyText(r)).getAsJsonObject();
            String mode = body.has("mode") ? body.get("mode").getAsString() : "union";
            if (!mode.equals("union") && !mode.equals("intersect")) throw new IllegalArgumentException("mode is union or intersect");
            JsonObject cards = b.getAsJsonObject("cards");
            synchronized (cards) {
                java.util.Set<String> posted = new java.util.HashSet<>();
                for (JsonElement e : body.has("cards") ? body.getAsJsonArray("cards") : new JsonArray()) {
                    JsonObject card = e.getAsJsonObject();
                    String hash = cardHash(card);
                    posted.add(hash);
                    JsonObject old = cards.has(hash) ? cards.getAsJsonObject(hash) : null;
                    JsonObject entry = new JsonObject();
                    entry.addProperty("version", old == null ? 1 : old.get("version").getAsInt() + 1);
                    entry.addProperty("created", old == null ? now : old.get("created").getAsString());
                    entry.addProperty("updated", now);
                    JsonObject stored = card.deepCopy();
                    stored.remove("hash");
                    entry.add("card", stored);
                    cards.add(hash, entry);
                }
                if (mode.equals("intersect")) {
                    for (Map.Entry<String, JsonElement> e : cards.entrySet()) {
                        JsonObject entry = e.getValue().getAsJsonObject();
                        if (!posted.contains(e.getKey()) && !entry.has("deleted")) {
                            entry.addProperty("deleted", now);
                            entry.addProperty("updated", now);
                        }
                    }
                } else {
                    for (JsonElement e : body.has("books") ? body.getAsJsonArray("books") : new JsonArray()) {
                        Matcher m = BOOK.matcher(e.isJsonObject() ? e.getAsJsonObject().get("href").getAsString() : e.getAsString());
                        JsonObject other = m.find() && store.mayActFor(uid, m.group(1)) ? store.table(BOOKS).get(key(m.group(1), m.group(2))) : null;
                        if (other == null || other == b) continue;
                        for (Map.Entry<String, JsonElement> x : other.getAsJsonObject("cards").entrySet()) {
                            JsonObject entry = x.getValue().getAsJsonObject();
                            if (entry.has("deleted") || cards.has(x.getKey())) continue;
                            cards.add(x.getKey(), entry.deepCopy());
                        }
                    }
                }
            }
            b.addProperty("cards_updated", now);
            b.addProperty("updated", now);
            result.addProperty("status", 200);
            result.addProperty("code", "ok");
        } catch (Exception e) {
            result.addProperty("status", 400);
            result.addProperty("code", "bad_update: " + e.getMessage());
        }
        up.addProperty("state", "done");
        up.addProperty("updated", Instant.now().toString());
        up.add("result", result);
        store.insert(UPDATES, up);
        return Response.json(201, updateDto(r.server, up));
    }

    private static JsonObject updateDto(BackendServer s, JsonObject up) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"state", "created", "updated", "result"}) o.add(k, up.get(k));
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(s.url("/api/3/users/" + up.get("user").getAsString() + "/contacts/books/"
                + up.get("book_id").getAsString() + "/updates/" + up.get("id").getAsString() + "/")));
        o.add("_links", links);
        return o;
    }

    /** The book's updates (q state=uncompleted: none, as updates are done when posted). */
    private Response updates(Request r) {
        JsonObject b = book(r);
        List<JsonObject> all = new ArrayList<>();
        boolean uncompleted = "uncompleted".equals(r.query("state"));
        for (JsonObject up : r.server.store.list(UPDATES)) {
            if (up.get("user").equals(b.get("user")) && up.get("book_id").equals(b.get("book_id"))
                    && (!uncompleted || !up.get("state").getAsString().equals("done"))) all.add(up);
        }
        return PhotosApi.page(r, all, "updates", up -> updateDto(r.server, up));
    }

    private Response update(Request r) {
        JsonObject b = book(r);
        JsonObject up = r.server.store.get(UPDATES, r.param("updateId"));
        if (up == null || !up.get("user").equals(b.get("user")) || !up.get("book_id").equals(b.get("book_id"))) {
            throw new HttpError(404, "no such update");
        }
        return Response.json(updateDto(r.server, up));
    }

    /** The book's cards (the link carries the book's key, as downloads send no auth header). */
    private Response data(Request r) {
        JsonObject b = r.server.store.table(BOOKS).get(key(r.param("userId"), r.param("bookId")));
        if (b == null || !b.get("secret").getAsString().equals(r.param("key"))) throw new HttpError(404, "no such book");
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
        return Response.bytes(r, BackendServer.GSON.toJson(out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
}
