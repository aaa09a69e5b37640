// Backend stand-in (see BackendServer): the photos service. Timeline items and the trash, the
// summary, operations (add, delete, restore, copy between a user and its family), global
// operations, storage objects uploaded in parts, resumable (tus) uploads, item content with ranged
// downloads and scaled previews, suggestions, duplicates, faces, client events and families.
// Operations run at once: they are "done" when created.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import backend.BackendServer.HttpError;
import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class PhotosApi implements BackendServer.Api {

    static final String ITEMS = "photo_items";
    static final String OPERATIONS = "photo_operations";
    static final String STORAGE = "photo_storage";
    static final String TUS = "photo_tus_uploads";
    static final String GLOBAL = "photo_global_operations";
    static final String FAMILIES = "families";
    static final String U = "/api/2/users/{userId}/photos";

    @Override
    public void register(BackendServer s) {
        s.route("GET", U, this::summary);
        s.route("GET", U + "/items", r -> itemList(r, false));
        s.route("GET", U + "/trash/items", r -> itemList(r, true));
        s.route("GET", U + "/items/{itemId}", r -> Response.json(itemDto(r.server, item(r, false))));
        s.route("GET", U + "/trash/items/{itemId}", r -> Response.json(itemDto(r.server, item(r, true))));
        s.route("GET", U + "/items/{itemId}/content", r -> Response.json(contentDto(r.server, item(r, false))));
        s.route("GET", U + "/trash/items/{itemId}/content", r -> Response.json(contentDto(r.server, item(r, true))));
        s.route("GET", "/photos-data/{itemId}", this::data);
        s.route("GET", "/photos-image/{itemId}/{size}", this::image);
        s.route("GET", U + "/items/{itemId}/duplicates", this::duplicates);
        s.route("GET", U + "/items/{itemId}/faces", this::faces);
        s.route("GET", U + "/suggestions", this::suggestions);
        s.route("POST", U + "/client_events_for_items", this::clientEvents);
        s.route("POST", U + "/operations", r -> createOperation(r, "photos"));
        s.route("POST", U + "/trash/operations", r -> createOperation(r, "trash"));
        s.route("GET", U + "/operations", r -> operationList(r, "photos"));
        s.route("GET", U + "/trash/operations", r -> operationList(r, "trash"));
        s.route("GET", U + "/operations/{operationId}", this::operation);
        s.route("GET", U + "/trash/operations/{operationId}", this::operation);
        s.route("POST", U + "/global_operations", this::createGlobalOperation);
        s.route("GET", U + "/global_operations/{operationId}", this::globalOperation);
        s.route("GET", U + "/global_operations/{operationId}/operations", this::globalChildren);
        s.route("POST", U + "/storage", this::createStorageObject);
        s.route("GET", U + "/storage/{objectId}", this::storageObject);
        s.route("GET", U + "/storage/{objectId}/{partId}", this::storagePart);
        s.route("*", "/photos-parts/{key}/{objectId}/{partId}", this::uploadPart);
        s.route("*", "/photos-uploads/{key}/{uploadId}", this::tus);
        s.route("POST", "/api/2/users/{userId}/families", this::createFamily);
        s.route("GET", "/api/2/users/{userId}/families", this::families);
        s.route("DELETE", "/api/2/family_cloud/families/{familyId}", this::deleteFamily);
        s.route("GET", "/api/2/users/{userId}/families/{familyId}/members", this::members);
        s.route("DELETE", "/api/2/users/{userId}/families/{familyId}/members/{memberId}", this::deleteMember);
    }

    // ---- items ----

    /** An item of the path's user, in the timeline or (trash) in the trash; 404 otherwise. */
    static JsonObject item(Request r, boolean trash) {
        String owner = r.pathUser("userId");
        JsonObject it = r.server.store.get(ITEMS, r.param("itemId"));
        if (it == null || !it.get("owner").getAsString().equals(owner) || isTrashed(it) != trash) {
            throw new HttpError(404, "no such item");
        }
        return it;
    }

    static boolean isTrashed(JsonObject it) {
        return it.get("deleted").getAsLong() > 0;
    }

    static String itemPath(JsonObject it) {
        return "/api/2/users/" + it.get("owner").getAsString() + "/photos/" + (isTrashed(it) ? "trash/items/" : "items/")
                + it.get("id").getAsString();
    }

    /** MediaItemDto of an item. */
    static JsonObject itemDto(BackendServer s, JsonObject it) {
        JsonObject o = new JsonObject();
        String id = it.get("id").getAsString();
        for (String k : new String[]{"id", "created", "updated", "deleted", "description", "created_original", "type",
                "width", "height", "data_size", "checksum", "client_data", "geo"}) {
            if (it.has(k)) o.add(k, it.get(k));
        }
        o.addProperty("user_id", Long.parseLong(it.get("owner").getAsString()));
        o.addProperty("faces_count", it.has("faces") ? it.getAsJsonArray("faces").size() : 0);
        o.addProperty("recognized_labels_count", 0);
        o.addProperty("rating", 0);
        String self = s.url(itemPath(it));
        String jwt = "?jwt=" + it.get("secret").getAsString();
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(self));
        links.add("content", AccountApi.href(self + "/content"));
        links.add("image_preview", AccountApi.href(s.url("/photos-image/" + id + "/preview" + jwt)));
        links.add("image_small", AccountApi.href(s.url("/photos-image/" + id + "/small" + jwt)));
        links.add("image_middle", AccountApi.href(s.url("/photos-image/" + id + "/middle" + jwt)));
        if (!isTrashed(it)) {
            links.add("duplicates", AccountApi.href(self + "/duplicates"));
            links.add("faces", AccountApi.href(self + "/faces"));
        }
        o.add("_links", links);
        return o;
    }

    /** MediaItemContentDto: the data link carries its own key (downloads send no auth header). */
    static JsonObject contentDto(BackendServer s, JsonObject it) {
        JsonObject o = new JsonObject();
        o.add("file_name", it.get("file_name"));
        o.add("mime", it.get("mime"));
        o.add("size", it.get("data_size"));
        o.add("checksum", it.get("checksum"));
        JsonObject links = new JsonObject();
        links.add("data", AccountApi.href(s.url("/photos-data/" + it.get("id").getAsString() + "?jwt=" + it.get("secret").getAsString())));
        o.add("_links", links);
        return o;
    }

    /** The item named in a content or image URL: its key or the auth of a user who may see it. */
    private static JsonObject itemForDownload(Request r) {
        JsonObject it = r.server.store.get(ITEMS, r.param("itemId"));
        if (it == null) throw new HttpError(404, "no such item");
        String jwt = r.query("jwt");
        if (jwt != null && jwt.equals(it.get("secret").getAsString())) return it;
        String uid = r.server.store.userForToken(r.token());
        if (uid == null) throw new HttpError(401, "not authenticated");
        if (!r.server.store.mayActFor(uid, it.get("owner").getAsString())) throw new HttpError(403, "forbidden");
        return it;
    }

    private Response data(Request r) {
        JsonObject it = itemForDownload(r);
        Response answer = Response.bytes(r, r.server.store.blob(it.get("blob").getAsString()), it.get("mime").getAsString());
        answer.breakAfter = r.server.store.downloadsBreakAfter;
        return answer;
    }

    /** Scaled JPEG of an image item (preview 1024, middle 512, small 256 px); other media as stored. */
    private Response image(Request r) throws Exception {
        JsonObject it = itemForDownload(r);
        int max = switch (r.param("size")) {
            case "small" -> 256;
            case "middle" -> 512;
            default -> 1024;
        };
        byte[] data = r.server.store.blob(it.get("blob").getAsString());
        byte[] scaled = it.get("type").getAsString().equals("image") ? scaledJpeg(data, max) : null;
        return scaled == null ? Response.bytes(r, data, it.get("mime").getAsString()) : Response.bytes(r, scaled, "image/jpeg");
    }

    /** The image scaled down to fit max x max, as JPEG; null when the bytes are no image ImageIO reads. */
    static byte[] scaledJpeg(byte[] data, int max) throws java.io.IOException {
        BufferedImage src = readImage(data);
        if (src == null) return null;
        double k = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    static BufferedImage readImage(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /** All items of an owner, newest taken first. */
    static List<JsonObject> items(Store store, String owner, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject it : store.list(ITEMS)) {
            if (it.get("owner").getAsString().equals(owner) && filter.test(it)) out.add(it);
        }
        out.sort(Comparator.comparingLong((JsonObject it) -> it.get("created_original").getAsLong()).reversed()
                .thenComparing(it -> Long.parseLong(it.get("id").getAsString()), Comparator.reverseOrder()));
        return out;
    }

    /** GET items/ and trash/items/: q limit, offset, updated__gt, type, face_id, suggestion_id__in[]. */
    private Response itemList(Request r, boolean trash) {
        String owner = r.pathUser("userId");
        Store store = r.server.store;
        String updatedGt = r.query("updated__gt");
        String type = r.query("type");
        List<String> suggestions = r.queryAll("suggestion_id__in");
        String face = r.query("face_id");
        List<JsonObject> all = items(store, owner, it -> isTrashed(it) == trash
                && (face == null || faceOf(it, face) != null)
                && (updatedGt == null || it.get("updated").getAsLong() > Long.parseLong(updatedGt))
                && (type == null || type.equalsIgnoreCase(it.get("type").getAsString()))
                && (suggestions.isEmpty() || suggestions.stream().anyMatch(sid -> matchesSuggestion(store, it, sid))));
        return page(r, all, "items", it -> itemDto(r.server, it));
    }

    /** A page of a list (q offset, limit): {"_embedded": {key: [...]}, "_links": {"self", "next"?}}. */
    static Response page(Request r, List<JsonObject> all, String key, java.util.function.Function<JsonObject, JsonObject> dto) {
        return page(r, "offset", all, key, dto);
    }

    /** The same, with the page's start in the query parameter named by cursor. */
    static Response page(Request r, String cursor, List<JsonObject> all, String key, java.util.function.Function<JsonObject, JsonObject> dto) {
        int offset = r.queryInt(cursor, 0);
        int limit = r.queryInt("limit", 100);
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) list.add(dto.apply(all.get(i)));
        JsonObject embedded = new JsonObject();
        embedded.add(key, list);
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(r.urlWith(cursor, String.valueOf(offset))));
        if (offset + limit < all.size()) links.add("next", AccountApi.href(r.urlWith(cursor, String.valueOf(offset + limit))));
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        o.add("_links", links);
        return Response.json(o);
    }

    private Response summary(Request r) {
        String owner = r.pathUser("userId");
        Store store = r.server.store;
        long imagesSize = 0, videosSize = 0, trashSize = 0, itemsUpdated = 0, trashUpdated = 0;
        int images = 0, videos = 0, trash = 0;
        for (JsonObject it : items(store, owner, it -> true)) {
            long size = it.get("data_size").getAsLong();
            long updated = it.get("updated").getAsLong();
            if (isTrashed(it)) {
                trash++;
                trashSize += size;
                trashUpdated = Math.max(trashUpdated, updated);
            } else if (it.get("type").getAsString().equals("video")) {
                videos++;
                videosSize += size;
                itemsUpdated = Math.max(itemsUpdated, updated);
            } else {
                images++;
                imagesSize += size;
                itemsUpdated = Math.max(itemsUpdated, updated);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("items_updated", Instant.ofEpochMilli(itemsUpdated).toString());
        o.addProperty("trash_items_updated", Instant.ofEpochMilli(trashUpdated).toString());
        o.addProperty("storage_size", imagesSize + videosSize + trashSize);
        o.addProperty("images_count", images);
        o.addProperty("images_size", imagesSize);
        o.addProperty("videos_count", videos);
        o.addProperty("videos_size", videosSize);
        o.addProperty("trash_count", trash);
        o.addProperty("trash_size", trashSize);
        JsonObject links = new JsonObject();
        String base = "/api/2/users/" + owner + "/photos/";
        links.add("self", AccountApi.href(r.server.url(base)));
        for (String k : new String[]{"items", "albums", "operations", "storage", "client_events_for_items"}) {
            links.add(k, AccountApi.href(r.server.url(base + k + "/")));
        }
        links.add("trash", AccountApi.href(r.server.url(base + "trash/items/")));
        JsonObject upload = AccountApi.href(r.server.url("/photos-uploads/" + uploadKey(store, owner) + "/{upload_id}"));
        upload.addProperty("templated", true);
        if (store.resumableUploads) links.add("upload_item", upload);
        JsonObject item = AccountApi.href(r.server.url("/api/2/users/" + owner + "/photos/items/{item_id}"));
        item.addProperty("templated", true);
        links.add("item", item);
        o.add("_links", links);
        return Response.json(o);
    }

    /** The key in an owner's upload URLs (uploads are addressed by it, not by an auth header). */
    static String uploadKey(Store store, String owner) {
        JsonObject keys = store.table("photo_upload_keys").computeIfAbsent(owner, k -> {
            JsonObject o = new JsonObject();
            o.addProperty("key", store.newToken());
            return o;
        });
        return keys.get("key").getAsString();
    }

    static String ownerOfUploadKey(Store store, String key) {
        java.util.Map<String, JsonObject> keys = store.table("photo_upload_keys");
        synchronized (keys) {
            for (java.util.Map.Entry<String, JsonObject> e : keys.entrySet()) {
                if (e.getValue().get("key").getAsString().equals(key)) return e.getKey();
            }
        }
        throw new HttpError(404, "unknown upload key");
    }

    // ---- creating, trashing, restoring and deleting items ----

    static String checksum(byte[] data) throws Exception {
        return "sha1:" + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /** Stores a new item for owner from uploaded bytes. */
    static JsonObject createItem(Store store, String owner, byte[] data, String fileName, JsonObject clientData, JsonElement geo) throws Exception {
        String mime = URLConnection.guessContentTypeFromName(fileName);
        if (mime == null) mime = fileName.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mov|3gp|mkv|webm)$") ? "video/mp4" : "application/octet-stream";
        String type = mime.startsWith("video") ? "video" : "image";
        long now = store.now();
        JsonObject it = new JsonObject();
        it.addProperty("owner", owner);
        it.addProperty("created", now);
        it.addProperty("updated", now);
        it.addProperty("deleted", 0);
        long taken = clientData != null && clientData.has("created") ? clientData.get("created").getAsLong() : now;
        it.addProperty("created_original", taken);
        it.addProperty("type", type);
        it.addProperty("mime", mime);
        BufferedImage img = type.equals("image") ? readImage(data) : null;
        it.addProperty("width", img == null ? 0 : img.getWidth());
        it.addProperty("height", img == null ? 0 : img.getHeight());
        it.addProperty("data_size", data.length);
        it.addProperty("checksum", checksum(data));
        it.addProperty("file_name", fileName);
        it.addProperty("blob", store.putBlob(data));
        it.addProperty("secret", store.newToken());
        if (clientData != null) it.add("client_data", clientData);
        if (geo != null && !geo.isJsonNull()) it.add("geo", geo);
        store.insert(ITEMS, it);
        store.addUsage(owner, type, data.length, 1);
        return it;
    }

    /** A copy of an item for another owner (the bytes are shared). */
    static JsonObject copyItem(Store store, JsonObject src, String owner) {
        JsonObject it = src.deepCopy();
        long now = store.now();
        it.addProperty("owner", owner);
        it.addProperty("created", now);
        it.addProperty("updated", now);
        it.addProperty("deleted", 0);
        it.addProperty("secret", store.newToken());
        store.insert(ITEMS, it);
        store.addUsage(owner, it.get("type").getAsString(), it.get("data_size").getAsLong(), 1);
        return it;
    }

    static void deleteItemForever(Store store, JsonObject it) {
        store.remove(ITEMS, it.get("id").getAsString());
        store.addUsage(it.get("owner").getAsString(), it.get("type").getAsString(), -it.get("data_size").getAsLong(), -1);
        String blob = it.get("blob").getAsString();
        for (JsonObject other : store.list(ITEMS)) if (other.get("blob").getAsString().equals(blob)) return;
        store.removeBlob(blob);
    }

    private static final Pattern SOURCE = Pattern.compile(
            "/api/2/users/(\\d+)/photos/(items|trash/items|storage)/([^/?]+)");

    /** One output of an operation: {"code", "status", "detail": {"item_id"}}. */
    static JsonObject output(int status, String code, String itemId) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("status", status);
        if (itemId != null) {
            JsonObject d = new JsonObject();
            d.addProperty("item_id", itemId);
            o.add("detail", d);
        }
        return o;
    }

    /**
     * Does one source of an operation on the owner's timeline (scope photos) or trash (scope trash):
     * add_items takes storage objects (new items), trashed items (restore) and other users' items
     * (copies); delete_items moves items to the trash, or from the trash deletes them for good.
     */
    static JsonObject applySource(Store store, String uid, String owner, String scope, String action, String source) throws Exception {
        Matcher m = SOURCE.matcher(source);
        if (!m.find()) return output(400, "bad_source", null);
        String srcOwner = m.group(1), kind = m.group(2), id = m.group(3);
        if (!store.mayActFor(uid, srcOwner)) return output(403, "forbidden", null);
        if (kind.equals("storage")) {
            if (!action.equals("add_items")) return output(400, "bad_action", null);
            return completeStorageObject(store, owner, id);
        }
        JsonObject it = store.get(ITEMS, id);
        if (it == null || !it.get("owner").getAsString().equals(srcOwner)) return output(404, "not_found", null);
        if (action.equals("add_items")) {
            if (!srcOwner.equals(owner)) {
                if (store.storageSize(owner) + it.get("data_size").getAsLong() > store.quotaSize) return output(402, "quota_exceeded", null);
                return output(200, "created", copyItem(store, it, owner).get("id").getAsString());
            }
            if (isTrashed(it)) {
                it.addProperty("deleted", 0);
                it.addProperty("updated", store.now());
            }
            return output(200, "ok", id);
        }
        if (!action.equals("delete_items")) return output(400, "bad_action", null);
        if (!srcOwner.equals(owner)) return output(403, "forbidden", null);
        if (scope.equals("trash")) {
            if (!isTrashed(it)) return output(404, "not_in_trash", id);
            deleteItemForever(store, it);
            AlbumsApi.dropItem(store, id);
        } else if (!isTrashed(it)) {
            long now = store.now();
            it.addProperty("deleted", now);
            it.addProperty("updated", now);
        }
        return output(200, "ok", id);
    }

    /** Stores a finished operation record and returns it. */
    static JsonObject saveOperation(Store store, String owner, String scope, String action, JsonArray outputs, String globalId) {
        long now = store.now();
        JsonObject op = new JsonObject();
        op.addProperty("owner", owner);
        op.addProperty("scope", scope);
        if (globalId != null) op.addProperty("global_id", globalId);
        op.addProperty("created", now);
        op.addProperty("updated", now);
        op.addProperty("action", action);
        op.addProperty("state", "done");
        boolean allOk = true;
        for (JsonElement e : outputs) allOk &= e.getAsJsonObject().get("status").getAsInt() / 100 == 2;
        JsonObject result = new JsonObject();
        result.addProperty("code", allOk ? "ok" : "partial");
        result.addProperty("status", 200);
        op.add("result", result);
        op.add("output", outputs);
        return store.insert(OPERATIONS, op);
    }

    static JsonObject operationDto(JsonObject op) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "created", "updated", "action", "state", "result", "output"}) o.add(k, op.get(k));
        return o;
    }

    /** POST operations/ or trash/operations/: {action, sources[], sources_type}. */
    private Response createOperation(Request r, String scope) throws Exception {
        String owner = r.pathUser("userId");
        JsonObject body = r.json();
        String action = body.has("action") ? body.get("action").getAsString() : "";
        JsonArray outputs = new JsonArray();
        synchronized (r.server.store) {
            for (JsonElement src : body.has("sources") ? body.getAsJsonArray("sources") : new JsonArray()) {
                outputs.add(applySource(r.server.store, r.userId(), owner, scope, action, src.getAsString()));
            }
            return Response.json(201, operationDto(saveOperation(r.server.store, owner, scope, action, outputs, null)));
        }
    }

    /** Lists operations of a scope: q limit, offset, created__gte, created__lte, created__gt, state. */
    static Response operationList(Request r, String owner, String scope, String globalId) {
        String gte = r.query("created__gte"), lte = r.query("created__lte"), gt = r.query("created__gt"), state = r.query("state");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject op : r.server.store.list(OPERATIONS)) {
            long c = op.get("created").getAsLong();
            if (!op.get("owner").getAsString().equals(owner)) continue;
            if (scope != null && !op.get("scope").getAsString().equals(scope)) continue;
            if (globalId != null && !(op.has("global_id") && op.get("global_id").getAsString().equals(globalId))) continue;
            if ((gte != null && c < Long.parseLong(gte)) || (lte != null && c > Long.parseLong(lte))
                    || (gt != null && c <= Long.parseLong(gt)) || (state != null && !state.equals(op.get("state").getAsString()))) continue;
            all.add(op);
        }
        return page(r, all, "operations", PhotosApi::operationDto);
    }

    private Response operationList(Request r, String scope) {
        return operationList(r, r.pathUser("userId"), scope, null);
    }

    private Response operation(Request r) {
        String owner = r.pathUser("userId");
        JsonObject op = r.server.store.get(OPERATIONS, r.param("operationId"));
        if (op == null || !op.get("owner").getAsString().equals(owner)) throw new HttpError(404, "no such operation");
        return Response.json(operationDto(op));
    }

    // ---- global operations ----

    /** POST global_operations: clear_trash, delete_all_items (but constraints.item_id__nin) or full_restore. */
    private Response createGlobalOperation(Request r) throws Exception {
        String owner = r.pathUser("userId");
        Store store = r.server.store;
        JsonObject body = r.json();
        String action = body.has("action") ? body.get("action").getAsString() : "";
        Set<String> keep = new LinkedHashSet<>();
        if (body.has("constraints") && body.get("constraints").isJsonObject()
                && body.getAsJsonObject("constraints").has("item_id__nin")) {
            for (JsonElement e : body.getAsJsonObject("constraints").getAsJsonArray("item_id__nin")) keep.add(e.getAsString());
        }
        String scope, childAction;
        boolean trash;
        switch (action) {
            case "clear_trash" -> { scope = "trash"; childAction = "delete_items"; trash = true; }
            case "delete_all_items" -> { scope = "photos"; childAction = "delete_items"; trash = false; }
            case "full_restore" -> { scope = "photos"; childAction = "add_items"; trash = true; }
            default -> throw new HttpError(400, "unknown action");
        }
        JsonObject g = new JsonObject();
        g.addProperty("owner", owner);
        g.addProperty("action", action);
        g.addProperty("created", Instant.now().toString());
        store.insert(GLOBAL, g);
        String gid = g.get("id").getAsString();
        JsonArray outputs = new JsonArray();
        synchronized (store) {
            for (JsonObject it : items(store, owner, it -> isTrashed(it) == trash)) {
                if (keep.contains(it.get("id").getAsString())) continue;
                outputs.add(applySource(store, r.userId(), owner, scope, childAction, itemPath(it)));
            }
            saveOperation(store, owner, scope, childAction, outputs, gid);
        }
        g.addProperty("updated", Instant.now().toString());
        return Response.json(201, globalDto(r.server, g));
    }

    private static JsonObject globalDto(BackendServer s, JsonObject g) {
        JsonObject o = new JsonObject();
        o.add("id", g.get("id"));
        o.add("created", g.get("created"));
        o.add("updated", g.get("updated"));
        o.add("action", g.get("action"));
        o.addProperty("state", "done");
        o.addProperty("operations_count", 1);
        o.addProperty("finished_operations_count", 1);
        JsonObject links = new JsonObject();
        String self = "/api/2/users/" + g.get("owner").getAsString() + "/photos/global_operations/" + g.get("id").getAsString();
        links.add("self", AccountApi.href(s.url(self)));
        links.add("child_operations", AccountApi.href(s.url(self + "/operations")));
        o.add("_links", links);
        return o;
    }

    private JsonObject global(Request r) {
        String owner = r.pathUser("userId");
        JsonObject g = r.server.store.get(GLOBAL, r.param("operationId"));
        if (g == null || !g.get("owner").getAsString().equals(owner)) throw new HttpError(404, "no such operation");
        return g;
    }

    private Response globalOperation(Request r) {
        return Response.json(globalDto(r.server, global(r)));
    }

    private Response globalChildren(Request r) {
        JsonObject g = global(r);
        return operationList(r, g.get("owner").getAsString(), null, g.get("id").getAsString());
    }

    // ---- storage objects (upload in parts) ----

    /**
     * POST storage/: {file_name, size, checksum, client_data, geo, multipart_upload, restore}. 409
     * with the item when the owner already has one with this checksum (a trashed one is restored
     * when asked to).
     */
    private Response createStorageObject(Request r) {
        String owner = r.pathUser("userId");
        Store store = r.server.store;
        JsonObject body = r.json();
        String checksum = body.has("checksum") ? body.get("checksum").getAsString() : "";
        boolean restore = body.has("restore") && body.get("restore").getAsBoolean();
        synchronized (store) {
            for (JsonObject it : items(store, owner, it -> it.get("checksum").getAsString().equals(checksum))) {
                if (isTrashed(it) && !restore) continue;
                if (isTrashed(it)) {
                    it.addProperty("deleted", 0);
                    it.addProperty("updated", store.now());
                }
                JsonObject detail = new JsonObject();
                detail.add("item", itemDto(r.server, it));
                JsonObject o = new JsonObject();
                o.addProperty("code", "conflict");
                o.addProperty("description", "The item already exists.");
                o.add("detail", detail);
                return Response.json(409, o);
            }
        }
        if (!body.has("file_name") || !body.has("size")) throw new HttpError(400, "file_name and size are required");
        JsonObject obj = new JsonObject();
        obj.addProperty("owner", owner);
        obj.add("file_name", body.get("file_name"));
        obj.add("size", body.get("size"));
        obj.addProperty("checksum", checksum);
        obj.add("multipart_upload", body.has("multipart_upload") ? body.get("multipart_upload") : new com.google.gson.JsonPrimitive(false));
        if (body.has("client_data")) obj.add("client_data", body.get("client_data"));
        if (body.has("geo")) obj.add("geo", body.get("geo"));
        obj.add("parts", new JsonObject());
        store.insert(STORAGE, obj);
        return Response.json(201, storageDto(r.server, obj));
    }

    private static JsonObject storageDto(BackendServer s, JsonObject obj) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "multipart_upload", "file_name", "client_data"}) if (obj.has(k)) o.add(k, obj.get(k));
        String self = "/api/2/users/" + obj.get("owner").getAsString() + "/photos/storage/" + obj.get("id").getAsString();
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(s.url(self)));
        JsonObject part = AccountApi.href(s.url(self + "/{part_id}/"));
        part.addProperty("templated", true);
        links.add("part", part);
        o.add("_links", links);
        return o;
    }

    private JsonObject storageObj(Request r) {
        String owner = r.pathUser("userId");
        JsonObject obj = r.server.store.get(STORAGE, r.param("objectId"));
        if (obj == null || !obj.get("owner").getAsString().equals(owner)) throw new HttpError(404, "no such storage object");
        return obj;
    }

    private Response storageObject(Request r) {
        return Response.json(storageDto(r.server, storageObj(r)));
    }

    /** GET storage/{objectId}/{partId}/: where and how to send that part. */
    private Response storagePart(Request r) {
        JsonObject obj = storageObj(r);
        String partId = r.param("partId");
        if (!partId.matches("\\d+") || Integer.parseInt(partId) < 1) throw new HttpError(400, "part ids count from 1");
        JsonObject link = new JsonObject();
        link.addProperty("url", r.server.url("/photos-parts/" + uploadKey(r.server.store, obj.get("owner").getAsString())
                + "/" + obj.get("id").getAsString() + "/" + partId));
        link.addProperty("method", "PUT");
        JsonObject headers = new JsonObject();
        headers.addProperty("Content-Type", "application/octet-stream");
        link.add("headers", headers);
        JsonObject o = new JsonObject();
        o.addProperty("id", partId);
        o.add("upload_link", link);
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(r.server.url(r.path)));
        o.add("_links", links);
        return Response.json(o);
    }

    /** PUT (or POST) of one part's bytes to its upload link. */
    private Response uploadPart(Request r) {
        if (!r.method.equals("PUT") && !r.method.equals("POST")) throw new HttpError(405, "PUT the part");
        String owner = ownerOfUploadKey(r.server.store, r.param("key"));
        JsonObject obj = r.server.store.get(STORAGE, r.param("objectId"));
        if (obj == null || !obj.get("owner").getAsString().equals(owner)) throw new HttpError(404, "no such storage object");
        JsonObject parts = obj.getAsJsonObject("parts");
        synchronized (parts) {
            if (parts.has(r.param("partId"))) r.server.store.removeBlob(parts.get(r.param("partId")).getAsString());
            parts.addProperty(r.param("partId"), r.server.store.putBlob(r.body));
        }
        return Response.status(200).header("ETag", "\"" + r.body.length + "\"");
    }

    /**
     * add_items of a storage object (under the store's lock): joins its parts, checks size and
     * checksum, makes the item, or for a checksum the owner already has gives that item back.
     */
    static JsonObject completeStorageObject(Store store, String owner, String objectId) throws Exception {
        JsonObject obj = store.get(STORAGE, objectId);
        if (obj == null || !obj.get("owner").getAsString().equals(owner)) return output(404, "not_found", null);
        JsonObject parts = obj.getAsJsonObject("parts");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<Integer> numbers = new ArrayList<>();
        for (String k : parts.keySet()) numbers.add(Integer.parseInt(k));
        numbers.sort(null);
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i) != i + 1) return output(400, "missing_part", null);
            all.write(store.blob(parts.get(String.valueOf(numbers.get(i))).getAsString()));
        }
        byte[] data = all.toByteArray();
        if (data.length != obj.get("size").getAsLong()) return output(400, "size_mismatch", null);
        String sum = checksum(data);
        if (!obj.get("checksum").getAsString().isEmpty() && !sum.equals(obj.get("checksum").getAsString())) {
            return output(400, "checksum_mismatch", null);
        }
        JsonObject it = knownItem(store, owner, sum);
        if (it == null) {
            if (store.storageSize(owner) + data.length > store.quotaSize) return output(402, "quota_exceeded", null);
            it = createItem(store, owner, data, obj.get("file_name").getAsString(),
                    obj.has("client_data") && obj.get("client_data").isJsonObject() ? obj.getAsJsonObject("client_data") : null,
                    obj.get("geo"));
        }
        for (String k : parts.keySet()) store.removeBlob(parts.get(k).getAsString());
        store.remove(STORAGE, objectId);
        return output(200, "created", it.get("id").getAsString());
    }

    /** The owner's item with this checksum, restored when it is in the trash; null when there is none. */
    private static JsonObject knownItem(Store store, String owner, String sum) {
        List<JsonObject> same = items(store, owner, x -> x.get("checksum").getAsString().equals(sum));
        if (same.isEmpty()) return null;
        JsonObject it = same.get(0);
        if (isTrashed(it)) {
            it.addProperty("deleted", 0);
            it.addProperty("updated", store.now());
        }
        return it;
    }

    // ---- resumable uploads (tus) ----

    /**
     * The upload_item URL: PUT (header Upload-Params "b64:" + base64url JSON {file_name, size,
     * checksum, meta_data{client_data, geo}, restore}) sends the file, HEAD tells Upload-Offset,
     * Upload-Length and Upload-Confirmed, PATCH at Upload-Offset sends the rest, GET gives the item.
     */
    private Response tus(Request r) throws Exception {
        Store store = r.server.store;
        String owner = ownerOfUploadKey(store, r.param("key"));
        String uploadId = r.param("uploadId");
        JsonObject up = store.table(TUS).get(owner + "/" + uploadId);
        switch (r.method) {
            case "PUT" -> {
                String params = r.header("Upload-Params");
                if (params == null || !params.startsWith("b64:")) throw new HttpError(400, "Upload-Params is required");
                JsonObject p = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(params.substring(4)), StandardCharsets.UTF_8)).getAsJsonObject();
                if (up != null && up.has("blob")) store.removeBlob(up.get("blob").getAsString());
                up = new JsonObject();
                up.add("params", p);
                up.addProperty("length", p.get("size").getAsLong());
                up.addProperty("blob", store.putBlob(r.body));
                store.table(TUS).put(owner + "/" + uploadId, up);
                return finishTus(r, owner, up);
            }
            case "PATCH" -> {
                if (up == null) throw new HttpError(404, "no such upload");
                byte[] have = store.blob(up.get("blob").getAsString());
                String offset = r.header("Upload-Offset");
                if (offset == null || Long.parseLong(offset) != have.length) {
                    return Response.error(409, "Upload-Offset must be " + have.length).header("Upload-Offset", String.valueOf(have.length));
                }
                byte[] joined = java.util.Arrays.copyOf(have, have.length + r.body.length);
                System.arraycopy(r.body, 0, joined, have.length, r.body.length);
                store.putBlob(up.get("blob").getAsString(), joined);
                return finishTus(r, owner, up);
            }
            case "HEAD", "GET" -> {
                if (up == null) throw new HttpError(404, "no such upload");
                if (r.method.equals("GET")) {
                    if (!up.has("item_id")) throw new HttpError(404, "upload not finished");
                    JsonObject backend = new JsonObject();
                    backend.add("json", itemDto(r.server, store.get(ITEMS, up.get("item_id").getAsString())));
                    JsonObject o = new JsonObject();
                    o.add("backend_response", backend);
                    return Response.json(o);
                }
                Response head = Response.status(200)
                        .header("Upload-Offset", String.valueOf(store.blob(up.get("blob").getAsString()).length))
                        .header("Upload-Length", up.get("length").getAsString())
                        .header("Tus-Resumable", "1.0.0");
                if (up.has("item_id")) head.header("Upload-Confirmed", "true");
                return head;
            }
            default -> throw new HttpError(405, r.method);
        }
    }

    /** When all bytes are in: checks them and makes (or, for a known checksum, finds) the item. */
    private Response finishTus(Request r, String owner, JsonObject up) throws Exception {
        Store store = r.server.store;
        byte[] data = store.blob(up.get("blob").getAsString());
        long length = up.get("length").getAsLong();
        if (data.length < length) {
            return Response.status(204).header("Upload-Offset", String.valueOf(data.length));
        }
        JsonObject p = up.getAsJsonObject("params");
        String sum = checksum(data);
        if (data.length != length || (p.has("checksum") && !sum.equals(p.get("checksum").getAsString()))) {
            JsonObject detail = new JsonObject();
            detail.addProperty("checksum", "The checksum of uploaded data does not match the value received from the client.");
            JsonObject o = new JsonObject();
            o.addProperty("code", "validation_error");
            o.addProperty("description", "Bad request");
            o.add("detail", detail);
            store.putBlob(up.get("blob").getAsString(), new byte[0]);
            return Response.json(400, o);
        }
        JsonObject it;
        synchronized (store) {
            it = knownItem(store, owner, sum);
            if (it == null) {
                if (store.storageSize(owner) + data.length > store.quotaSize) throw new HttpError(402, "quota exceeded");
                JsonObject meta = p.has("meta_data") && p.get("meta_data").isJsonObject() ? p.getAsJsonObject("meta_data") : new JsonObject();
                it = createItem(store, owner, data, p.get("file_name").getAsString(),
                        meta.has("client_data") && meta.get("client_data").isJsonObject() ? meta.getAsJsonObject("client_data") : null,
                        meta.get("geo"));
            }
        }
        up.addProperty("item_id", it.get("id").getAsString());
        return Response.json(201, itemDto(r.server, it));
    }

    // ---- duplicates, faces, suggestions, client events ----

    /** Other timeline items with the same content or the same name and size. */
    private Response duplicates(Request r) {
        JsonObject it = item(r, false);
        String owner = it.get("owner").getAsString();
        JsonArray list = new JsonArray();
        for (JsonObject o : items(r.server.store, owner, x -> !isTrashed(x) && x != it
                && (x.get("checksum").equals(it.get("checksum"))
                || (x.get("file_name").equals(it.get("file_name")) && x.get("data_size").equals(it.get("data_size")))))) {
            list.add(itemDto(r.server, o));
        }
        JsonObject embedded = new JsonObject();
        embedded.add("items", list);
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(r.server.url(itemPath(it) + "/duplicates")));
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        o.add("_links", links);
        return Response.json(o);
    }

    /**
     * The faces that recognition stored on the item ("faces": [{face_id, coordinates}]); nothing
     * here recognises faces, so an item has none unless they were stored. A page (q offset, limit).
     */
    private Response faces(Request r) {
        JsonObject it = item(r, false);
        List<JsonObject> faces = new ArrayList<>();
        if (it.has("faces")) for (JsonElement f : it.getAsJsonArray("faces")) faces.add(f.getAsJsonObject());
        return page(r, faces, "faces", f -> {
            JsonObject o = f.deepCopy();
            JsonObject links = new JsonObject();
            links.add("self", AccountApi.href(r.server.url(itemPath(it) + "/faces/" + f.get("face_id").getAsString())));
            o.add("_links", links);
            return o;
        });
    }

    /** The item's stored face of this id, or null. */
    static JsonObject faceOf(JsonObject it, String faceId) {
        if (!it.has("faces")) return null;
        for (JsonElement f : it.getAsJsonArray("faces")) {
            if (f.getAsJsonObject().get("face_id").getAsString().equals(faceId)) return f.getAsJsonObject();
        }
        return null;
    }

    /**
     * Suggestions made from the owner's data: albums (by name), calendar (years taken) and addresses
     * (localities of the items' geo).
     */
    static List<JsonObject> allSuggestions(Store store, String owner) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : store.list(AlbumsApi.ALBUMS)) {
            if (!a.get("owner").getAsString().equals(owner) || !a.has("description") || a.get("description").isJsonNull()) continue;
            out.add(suggestion(owner, "album-" + a.get("id").getAsString(), a.get("description").getAsString(), "album", "album",
                    AlbumsApi.itemIds(a).size()));
        }
        java.util.Map<String, Integer> years = new java.util.TreeMap<>(), places = new java.util.TreeMap<>();
        for (JsonObject it : items(store, owner, x -> !isTrashed(x))) {
            years.merge(String.valueOf(Instant.ofEpochMilli(it.get("created_original").getAsLong()).atZone(java.time.ZoneOffset.UTC).getYear()), 1, Integer::sum);
            String place = locality(it);
            if (place != null) places.merge(place, 1, Integer::sum);
        }
        years.forEach((y, n) -> out.add(suggestion(owner, "calendar-" + y, y, "calendar", "year", n)));
        places.forEach((p, n) -> out.add(suggestion(owner, "address-" + p, p, "address", "locality", n)));
        return out;
    }

    private static String locality(JsonObject it) {
        if (!it.has("geo") || !it.get("geo").isJsonObject()) return null;
        JsonElement addresses = it.getAsJsonObject("geo").get("addresses_i18n");
        if (addresses == null || !addresses.isJsonArray()) return null;
        for (JsonElement a : addresses.getAsJsonArray()) {
            JsonElement l = a.getAsJsonObject().get("locality");
            if (l != null && !l.isJsonNull() && !l.getAsString().isBlank()) return l.getAsString();
        }
        return null;
    }

    private static JsonObject suggestion(String owner, String id, String name, String type, String subtype, int refs) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("type", type);
        o.addProperty("subtype", subtype);
        String now = Instant.now().toString();
        o.addProperty("created", now);
        o.addProperty("updated", now);
        o.addProperty("user_id", Long.parseLong(owner));
        o.addProperty("lang", "en");
        JsonArray tokens = new JsonArray();
        for (String t : name.toLowerCase(Locale.ROOT).split("[\\s,.;:]+")) if (!t.isEmpty()) tokens.add(t);
        o.add("tokens", tokens);
        o.addProperty("refs_count", refs);
        o.addProperty("live_refs_count", refs);
        return o;
    }

    static boolean matchesSuggestion(Store store, JsonObject it, String sid) {
        if (sid.startsWith("album-")) {
            JsonObject a = store.get(AlbumsApi.ALBUMS, sid.substring(6));
            return a != null && AlbumsApi.itemIds(a).contains(it.get("id").getAsString());
        }
        if (sid.startsWith("calendar-")) {
            return String.valueOf(Instant.ofEpochMilli(it.get("created_original").getAsLong()).atZone(java.time.ZoneOffset.UTC).getYear())
                    .equals(sid.substring(9));
        }
        return sid.startsWith("address-") && sid.substring(8).equals(locality(it));
    }

    /** GET suggestions?tokens__startswith= : suggestions with a token starting so. */
    private Response suggestions(Request r) {
        String owner = r.pathUser("userId");
        String prefix = r.query("tokens__startswith") == null ? "" : r.query("tokens__startswith").toLowerCase(Locale.ROOT);
        JsonObject embedded = new JsonObject();
        for (String type : new String[]{"address", "album", "calendar", "label"}) embedded.add(type + "_suggestions", new JsonArray());
        for (JsonObject sug : allSuggestions(r.server.store, owner)) {
            boolean match = false;
            for (JsonElement t : sug.getAsJsonArray("tokens")) match |= t.getAsString().startsWith(prefix);
            if (match) embedded.getAsJsonArray(sug.get("type").getAsString() + "_suggestions").add(sug);
        }
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        o.add("_links", new JsonObject());
        return Response.json(o);
    }

    /** POST client_events_for_items: {events: [{resource_url, counters{open, view, send}}]} added to each item's counters. */
    private Response clientEvents(Request r) {
        r.pathUser("userId");
        JsonObject body = r.json();
        for (JsonElement e : body.has("events") ? body.getAsJsonArray("events") : new JsonArray()) {
            JsonObject ev = e.getAsJsonObject();
            Matcher m = SOURCE.matcher(ev.get("resource_url").getAsString());
            JsonObject it = m.find() ? r.server.store.get(ITEMS, m.group(3)) : null;
            if (it == null || !r.server.store.mayActFor(r.userId(), it.get("owner").getAsString())) continue;
            JsonObject counters = it.has("counters") ? it.getAsJsonObject("counters") : new JsonObject();
            JsonObject add = ev.has("counters") ? ev.getAsJsonObject("counters") : new JsonObject();
            for (String k : add.keySet()) {
                if (add.get(k).isJsonNull()) continue;
                counters.addProperty(k, (counters.has(k) ? counters.get(k).getAsInt() : 0) + add.get(k).getAsInt());
            }
            it.add("counters", counters);
        }
        return Response.status(201);
    }

    // ---- families ----

    /** POST families {name, is_opened}: the family, with its own shared user for the family photos. */
    private Response createFamily(Request r) {
        String uid = r.userId();
        r.pathUser("userId");
        Store store = r.server.store;
        JsonObject body = r.json();
        for (JsonObject f : store.list(FAMILIES)) {
            if (f.get("owner_id").getAsString().equals(uid)) throw new HttpError(409, "the user already has a family");
        }
        long now = store.now();
        JsonObject f = new JsonObject();
        f.addProperty("name", body.has("name") ? body.get("name").getAsString() : "");
        f.addProperty("created", now);
        f.addProperty("updated", now);
        f.addProperty("invite_hash", store.newToken());
        f.addProperty("invite_expires", now + 7L * 24 * 3600 * 1000);
        f.addProperty("is_opened", body.has("is_opened") && body.get("is_opened").getAsBoolean());
        f.addProperty("owner_id", uid);
        store.insert(FAMILIES, f);
        f.addProperty("shared_user_id", store.userByLogin("family-" + f.get("id").getAsString()).get("id").getAsString());
        JsonArray members = new JsonArray();
        members.add(member(store, uid, "owner"));
        f.add("members", members);
        return Response.json(201, familyDto(f));
    }

    private static JsonObject member(Store store, String userId, String role) {
        JsonObject m = new JsonObject();
        m.addProperty("id", store.newId());
        m.addProperty("user_id", userId);
        m.addProperty("role", role);
        return m;
    }

    private static JsonObject familyDto(JsonObject f) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "created", "updated", "invite_hash", "invite_expires", "is_opened"}) o.add(k, f.get(k));
        o.addProperty("owner_id", f.get("owner_id").getAsLong());
        o.addProperty("shared_user_id", f.get("shared_user_id").getAsLong());
        return o;
    }

    /** The families the user belongs to. */
    static List<JsonObject> familiesOf(Store store, String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : store.list(FAMILIES)) {
            for (JsonElement m : f.getAsJsonArray("members")) {
                if (m.getAsJsonObject().get("user_id").getAsString().equals(uid)) out.add(f);
            }
        }
        return out;
    }

    private Response families(Request r) {
        String uid = r.userId();
        r.pathUser("userId");
        JsonArray list = new JsonArray();
        for (JsonObject f : familiesOf(r.server.store, uid)) list.add(familyDto(f));
        JsonObject embedded = new JsonObject();
        embedded.add("families", list);
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        return Response.json(o);
    }

    private JsonObject family(Request r) {
        JsonObject f = r.server.store.get(FAMILIES, r.param("familyId"));
        if (f == null || !familiesOf(r.server.store, r.userId()).contains(f)) throw new HttpError(404, "no such family");
        return f;
    }

    /** DELETE family_cloud/families/{id}: the owner ends the family; its photos go with it. */
    private Response deleteFamily(Request r) {
        JsonObject f = family(r);
        if (!f.get("owner_id").getAsString().equals(r.userId())) throw new HttpError(403, "only the owner deletes the family");
        Store store = r.server.store;
        synchronized (store) {
            for (JsonObject it : items(store, f.get("shared_user_id").getAsString(), x -> true)) deleteItemForever(store, it);
            store.remove(FAMILIES, f.get("id").getAsString());
        }
        return Response.status(204);
    }

    private Response members(Request r) {
        r.pathUser("userId");
        JsonObject f = family(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : f.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("id", m.get("id"));
            o.add("role", m.get("role"));
            o.add("name", r.server.store.user(m.get("user_id").getAsString()).get("name"));
            o.addProperty("user_id", m.get("user_id").getAsLong());
            list.add(o);
        }
        JsonObject embedded = new JsonObject();
        embedded.add("members", list);
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        return Response.json(o);
    }

    /** A member leaves, or the owner revokes a member (the owner stays). */
    private Response deleteMember(Request r) {
        r.pathUser("userId");
        JsonObject f = family(r);
        String uid = r.userId();
        JsonArray members = f.getAsJsonArray("members");
        synchronized (members) {
            for (int i = 0; i < members.size(); i++) {
                JsonObject m = members.get(i).getAsJsonObject();
                if (!m.get("id").getAsString().equals(r.param("memberId"))) continue;
                boolean self = m.get("user_id").getAsString().equals(uid);
                if (m.get("role").getAsString().equals("owner")) throw new HttpError(400, "the owner can't leave; delete the family");
                if (!self && !f.get("owner_id").getAsString().equals(uid)) throw new HttpError(403, "forbidden");
                members.remove(i);
                f.addProperty("updated", r.server.store.now());
                return Response.status(204);
            }
        }
        throw new HttpError(404, "no such member");
    }
}
