// Backend stand-in (see BackendServer): photo albums. Create, list (filters, pages, covers), read,
// rename, delete; the album's items and its operations (add_items / delete_items of item URLs).
// Others reach an album through its share (ShareApi).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer.HttpError;
import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class AlbumsApi implements BackendServer.Api {

    static final String ALBUMS = "photo_albums";
    static final String A = "/api/2/users/{userId}/photos/albums";

    @Override
    public void register(BackendServer s) {
        s.route("GET", A, this::list);
        s.route("POST", A, this::create);
        s.route("GET", A + "/{albumId}", r -> Response.json(albumDto(r, album(r, false), r.queryInt("covers_count", 1))));
        s.route("PATCH", A + "/{albumId}", this::edit);
        s.route("DELETE", A + "/{albumId}", this::delete);
        s.route("GET", A + "/{albumId}/items", this::items);
        s.route("GET", A + "/{albumId}/items/{itemId}", this::item);
        s.route("GET", A + "/{albumId}/operations", this::operations);
        s.route("POST", A + "/{albumId}/operations", this::operate);
    }

    /** Item ids in an album, in the order they were added. */
    static List<String> itemIds(JsonObject album) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : album.getAsJsonArray("items")) out.add(e.getAsJsonObject().get("id").getAsString());
        return out;
    }

    /** Drops an item deleted for good from every album. */
    static void dropItem(Store store, String itemId) {
        for (JsonObject a : store.list(ALBUMS)) {
            JsonArray items = a.getAsJsonArray("items");
            synchronized (items) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getAsJsonObject().get("id").getAsString().equals(itemId)) items.remove(i);
                }
            }
        }
    }

    /** The album's items that still exist and are not in the trash, newest taken first. */
    static List<JsonObject> liveItems(Store store, JsonObject album) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : album.getAsJsonArray("items")) {
            JsonObject it = store.get(PhotosApi.ITEMS, e.getAsJsonObject().get("id").getAsString());
            if (it != null && !PhotosApi.isTrashed(it)) out.add(it);
        }
        out.sort((a, b) -> Long.compare(b.get("created_original").getAsLong(), a.get("created_original").getAsLong()));
        return out;
    }

    static String albumPath(JsonObject a) {
        return "/api/2/users/" + a.get("owner").getAsString() + "/photos/albums/" + a.get("id").getAsString();
    }

    /**
     * The album of the path; the caller must act for its owner, or reach it through the album's
     * share (to change it, a share with "write" permission).
     */
    static JsonObject album(Request r, boolean write) {
        String uid = r.userId();
        JsonObject a = r.server.store.get(ALBUMS, r.param("albumId"));
        if (a == null || !a.get("owner").getAsString().equals(r.param("userId"))) throw new HttpError(404, "no such album");
        if (r.server.store.mayActFor(uid, a.get("owner").getAsString())) return a;
        JsonObject share = ShareApi.shareOfAlbum(r.server.store, a.get("id").getAsString());
        if (share == null || !ShareApi.mayOpen(r.server.store, share, uid)) throw new HttpError(404, "no such album");
        if (write && !"write".equals(share.get("permission").getAsString())) throw new HttpError(403, "read only");
        return a;
    }

    /** AlbumDto; covers: the newest items (cover_item and cover_items), share: its shared link. */
    static JsonObject albumDto(Request r, JsonObject a, int covers) {
        BackendServer s = r.server;
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "created", "updated", "description", "type", "smart_alg", "shared_edit"}) o.add(k, a.get(k));
        List<JsonObject> items = liveItems(s.store, a);
        o.addProperty("items_count", items.size());
        long first = Long.MAX_VALUE, last = 0;
        for (JsonObject it : items) {
            first = Math.min(first, it.get("created_original").getAsLong());
            last = Math.max(last, it.get("created_original").getAsLong());
        }
        o.addProperty("first_photo_created", items.isEmpty() ? 0 : first);
        o.addProperty("last_photo_created", last);
        JsonObject share = ShareApi.shareOfAlbum(s.store, a.get("id").getAsString());
        if (share != null) o.addProperty("shared_hash", share.get("id").getAsString());
        JsonObject embedded = new JsonObject();
        if (!items.isEmpty()) embedded.add("cover_item", PhotosApi.itemDto(s, items.get(0)));
        JsonArray coverItems = new JsonArray();
        for (int i = 0; i < Math.min(Math.max(covers, 1), items.size()); i++) coverItems.add(PhotosApi.itemDto(s, items.get(i)));
        embedded.add("cover_items", coverItems);
        if (share != null) embedded.add("share", ShareApi.shareDto(s, share));
        o.add("_embedded", embedded);
        String self = albumPath(a);
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(s.url(self)));
        links.add("items", AccountApi.href(s.url(self + "/items")));
        links.add("operations", AccountApi.href(s.url(self + "/operations")));
        links.add("set_share", AccountApi.href(s.url(self + "/share")));
        if (share != null) {
            links.add("share", AccountApi.href(s.url(self + "/share")));
            links.add("shared_link", AccountApi.href(s.url("/api/2/shares/" + share.get("id").getAsString())));
        }
        o.add("_links", links);
        return o;
    }

    /** GET albums: q type[] (repeated), offset, limit, only_shared, suggestion_id__in[], covers_count, order_by. */
    private Response list(Request r) {
        String owner = r.pathUser("userId");
        Store store = r.server.store;
        List<String> types = r.queryAll("type");
        List<String> suggestions = r.queryAll("suggestion_id__in");
        boolean onlyShared = "true".equals(r.query("only_shared"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject a : store.list(ALBUMS)) {
            if (!a.get("owner").getAsString().equals(owner)) continue;
            if (!types.isEmpty() && !types.contains(a.get("type").getAsString())) continue;
            if (onlyShared && ShareApi.shareOfAlbum(store, a.get("id").getAsString()) == null) continue;
            if (!suggestions.isEmpty() && !suggestions.contains("album-" + a.get("id").getAsString())) continue;
            all.add(a);
        }
        String order = r.query("order_by") == null ? "-updated" : r.query("order_by");
        String key = order.replace("-", "");
        all.sort((x, y) -> {
            int c = key.equals("description") ? x.get("description").getAsString().compareToIgnoreCase(y.get("description").getAsString())
                    : Long.compare(x.has(key) ? x.get(key).getAsLong() : 0, y.has(key) ? y.get(key).getAsLong() : 0);
            return order.startsWith("-") ? -c : c;
        });
        int covers = r.queryInt("covers_count", 1);
        return PhotosApi.page(r, all, "albums", a -> albumDto(r, a, covers));
    }

    /** POST albums/ {description, type, shared_edit}. */
    private Response create(Request r) {
        String owner = r.pathUser("userId");
        JsonObject body = r.json();
        long now = r.server.store.now();
        JsonObject a = new JsonObject();
        a.addProperty("owner", owner);
        a.addProperty("created", now);
        a.addProperty("updated", now);
        a.addProperty("description", body.has("description") ? body.get("description").getAsString() : "");
        a.addProperty("type", body.has("type") ? body.get("type").getAsString() : "simple");
        a.addProperty("smart_alg", "");
        a.addProperty("shared_edit", body.has("shared_edit") && body.get("shared_edit").getAsBoolean());
        a.add("items", new JsonArray());
        r.server.store.insert(ALBUMS, a);
        return Response.json(201, albumDto(r, a, 1));
    }

    /** PATCH album {description?, type?}. */
    private Response edit(Request r) {
        JsonObject a = album(r, true);
        JsonObject body = r.json();
        if (body.has("description") && !body.get("description").isJsonNull()) a.add("description", body.get("description"));
        if (body.has("type") && !body.get("type").isJsonNull()) a.add("type", body.get("type"));
        a.addProperty("updated", r.server.store.now());
        return Response.json(albumDto(r, a, 1));
    }

    /** DELETE album: the owner's; the items stay in the timeline, the share goes. */
    private Response delete(Request r) {
        JsonObject a = album(r, true);
        if (!r.server.store.mayActFor(r.userId(), a.get("owner").getAsString())) throw new HttpError(403, "only the owner deletes an album");
        JsonObject share = ShareApi.shareOfAlbum(r.server.store, a.get("id").getAsString());
        if (share != null) r.server.store.remove(ShareApi.SHARES, share.get("id").getAsString());
        r.server.store.remove(ALBUMS, a.get("id").getAsString());
        return Response.status(204);
    }

    /** GET album items: q limit, offset, updated__gt (changed or added since). */
    private Response items(Request r) {
        JsonObject a = album(r, false);
        String gt = r.query("updated__gt");
        java.util.Map<String, Long> added = new java.util.HashMap<>();
        for (JsonElement e : a.getAsJsonArray("items")) added.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("added").getAsLong());
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject it : liveItems(r.server.store, a)) {
            long changed = Math.max(it.get("updated").getAsLong(), added.get(it.get("id").getAsString()));
            if (gt == null || changed > Long.parseLong(gt)) all.add(it);
        }
        return PhotosApi.page(r, all, "items", it -> PhotosApi.itemDto(r.server, it));
    }

    private Response item(Request r) {
        JsonObject a = album(r, false);
        if (!itemIds(a).contains(r.param("itemId"))) throw new HttpError(404, "not in the album");
        return Response.json(PhotosApi.itemDto(r.server, r.server.store.get(PhotosApi.ITEMS, r.param("itemId"))));
    }

    private Response operations(Request r) {
        JsonObject a = album(r, false);
        return PhotosApi.operationList(r, a.get("owner").getAsString(), "album:" + a.get("id").getAsString(), null);
    }

    private static final Pattern ITEM = Pattern.compile("/api/2/users/(\\d+)/photos/(?:items|albums/\\d+/items)/([^/?]+)");

    /** POST album operations: add_items / delete_items with item URLs as sources. */
    private Response operate(Request r) {
        JsonObject a = album(r, true);
        Store store = r.server.store;
        String uid = r.userId();
        JsonObject body = r.json();
        String action = body.has("action") ? body.get("action").getAsString() : "";
        JsonArray outputs = new JsonArray();
        JsonArray items = a.getAsJsonArray("items");
        synchronized (store) {
            for (JsonElement e : body.has("sources") ? body.getAsJsonArray("sources") : new JsonArray()) {
                Matcher m = ITEM.matcher(e.getAsString());
                JsonObject it = m.find() ? store.get(PhotosApi.ITEMS, m.group(2)) : null;
                if (it == null || PhotosApi.isTrashed(it)) {
                    outputs.add(PhotosApi.output(404, "not_found", null));
                    continue;
                }
                String id = it.get("id").getAsString();
                boolean inAlbum = itemIds(a).contains(id);
                if (action.equals("add_items")) {
                    if (!store.mayActFor(uid, it.get("owner").getAsString()) && !inAlbum) {
                        outputs.add(PhotosApi.output(403, "forbidden", null));
                        continue;
                    }
                    if (!inAlbum) {
                        JsonObject ref = new JsonObject();
                        ref.addProperty("id", id);
                        ref.addProperty("added", store.now());
                        items.add(ref);
                    }
                    outputs.add(PhotosApi.output(200, "ok", id));
                } else if (action.equals("delete_items")) {
                    if (!inAlbum) {
                        outputs.add(PhotosApi.output(404, "not_in_album", id));
                        continue;
                    }
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).getAsJsonObject().get("id").getAsString().equals(id)) items.remove(i);
                    }
                    outputs.add(PhotosApi.output(200, "ok", id));
                } else {
                    outputs.add(PhotosApi.output(400, "bad_action", null));
                }
            }
            a.addProperty("updated", store.now());
            JsonObject op = PhotosApi.saveOperation(store, a.get("owner").getAsString(), "album:" + a.get("id").getAsString(), action, outputs, null);
            return Response.json(201, PhotosApi.operationDto(op));
        }
    }
}
