// Backend stand-in (see BackendServer): the file storage. Each user has a tree of folders and files
// (paths from "/"); metadata with paged listings, downloads with Range, uploads (whole or in parts,
// then confirmed), folders, move, copy, rename, delete to the trash or for good, multi-delete as a
// task, public links and search. Image files get scaled thumbnails.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer.HttpError;
import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class FilesApi implements BackendServer.Api {

    static final String UPLOADS = "fs_uploads";
    static final String TASKS = "fs_tasks";

    @Override
    public void register(BackendServer s) {
        s.route("GET", "/api/2/metadata", this::metadata);
        s.route("GET", "/api/2/metadata/{path*}", this::metadata);
        s.route("GET", "/api/2/files/get/{path*}", this::get);
        s.route("GET", "/files-data/{userId}/{secret}", this::data);
        s.route("GET", "/files-thumb/{userId}/{secret}/{size}", this::thumb);
        s.route("GET", "/public/{hash}", this::publicLink);
        s.route("POST", "/api/2/files/create", this::create);
        s.route("POST", "/api/2/files/create_part", this::createPart);
        s.route("*", "/files-upload/{uploadId}/{part}", this::uploadPart);
        s.route("POST", "/api/2/files/confirm/{uploadId}", this::confirm);
        s.route("POST", "/api/2/fileops/folder_create", this::folderCreate);
        s.route("POST", "/api/2/fileops/move", r -> moveOrCopy(r, true));
        s.route("POST", "/api/2/fileops/copy", r -> moveOrCopy(r, false));
        s.route("POST", "/api/2/fileops/rename", this::rename);
        s.route("POST", "/api/2/fileops/delete", this::delete);
        s.route("POST", "/api/2/fileops/multi/delete", this::multiDelete);
        s.route("GET", "/api/2/task/{taskId}", this::task);
        s.route("GET", "/api/2/task/{taskId}/result", this::taskResult);
        s.route("POST", "/api/2/links/create", r -> link(r, true));
        s.route("POST", "/api/2/links/delete", r -> link(r, false));
        s.route("GET", "/api/2/files/search", this::search);
    }

    // ---- the tree ----

    /** The user's nodes by path; the root folder "/" always there. */
    static Map<String, JsonObject> tree(Store store, String uid) {
        Map<String, JsonObject> t = store.table("fs:" + uid);
        synchronized (t) {
            if (!t.containsKey("/")) {
                long now = store.now();
                t.put("/", folder(store, "/", now, now));
            }
        }
        return t;
    }

    static String norm(String path) {
        String p = ("/" + (path == null ? "" : path)).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String join(String dir, String name) {
        return dir.equals("/") ? "/" + name : dir + "/" + name;
    }

    private static JsonObject folder(Store store, String path, long created, long modified) {
        JsonObject n = new JsonObject();
        n.addProperty("path", path);
        n.addProperty("folder", true);
        n.addProperty("created", created);
        n.addProperty("modified", modified);
        n.addProperty("version", store.now());
        n.addProperty("deleted", false);
        return n;
    }

    /** A live (not deleted) node; 404 otherwise. */
    static JsonObject node(Map<String, JsonObject> t, String path) {
        JsonObject n = t.get(path);
        if (n == null || n.get("deleted").getAsBoolean()) throw new HttpError(404, "no such file or folder: " + path);
        return n;
    }

    static boolean under(String path, String dir) {
        return !path.equals(dir) && (dir.equals("/") ? path.startsWith("/") : path.startsWith(dir + "/"));
    }

    /** The node and everything below it. */
    static List<String> subtree(Map<String, JsonObject> t, String path) {
        List<String> out = new ArrayList<>();
        synchronized (t) {
            for (String p : t.keySet()) if (p.equals(path) || under(p, path)) out.add(p);
        }
        return out;
    }

    static String iconType(JsonObject n) {
        if (n.get("folder").getAsBoolean()) return "folder";
        String name = name(n.get("path").getAsString());
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        return switch (ext) {
            case "jpg", "jpeg", "png", "gif" -> "image";
            case "pdf" -> "ebook_adobe";
            case "zip", "rar", "7z" -> "archive";
            case "mp3", "wma" -> "audio";
            case "exe", "apk" -> "application";
            case "mp4", "mkv", "avi" -> "video";
            case "xls", "xlsx" -> "spreadsheet_office";
            case "doc", "docx" -> "document_office";
            case "txt" -> "document_text";
            case "ppt", "pptx" -> "presentation_office";
            case "bin" -> "binary";
            default -> "unknown";
        };
    }

    /** FileMetadata of a node (without content). */
    static JsonObject meta(BackendServer s, String uid, JsonObject n) {
        JsonObject o = new JsonObject();
        boolean folder = n.get("folder").getAsBoolean();
        o.add("path", n.get("path"));
        o.addProperty("folder", folder);
        o.addProperty("icon", iconType(n));
        o.addProperty("bytes", folder ? 0 : n.get("size").getAsLong());
        o.add("created", n.get("created"));
        o.add("modified", n.get("modified"));
        o.add("version", n.get("version"));
        o.add("public_hash", n.has("public_hash") ? n.get("public_hash") : JsonNull.INSTANCE);
        o.addProperty("public_hash_created_time", n.has("public_hash_created_time") ? n.get("public_hash_created_time").getAsLong() : 0);
        o.add("deleted", n.get("deleted"));
        o.add("client_data", n.has("client_data") ? n.get("client_data") : JsonNull.INSTANCE);
        o.add("mime_type", folder ? JsonNull.INSTANCE : n.get("mime"));
        if (!folder && iconType(n).equals("image")) {
            JsonObject thumbs = new JsonObject();
            String base = "/files-thumb/" + uid + "/" + n.get("secret").getAsString() + "/";
            for (String size : new String[]{"small", "middle", "preview"}) {
                JsonObject l = new JsonObject();
                l.addProperty("link", s.url(base + size));
                thumbs.add(size, l);
            }
            thumbs.addProperty("status", "done");
            JsonObject extra = new JsonObject();
            extra.add("thumbnails", thumbs);
            o.add("extradata", extra);
        } else {
            o.add("extradata", JsonNull.INSTANCE);
        }
        return o;
    }

    /** Children of a folder (deleted ones only when asked), folders first, then by name. */
    static List<JsonObject> children(Map<String, JsonObject> t, String dir, boolean deleted) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (t) {
            for (JsonObject n : t.values()) {
                String p = n.get("path").getAsString();
                if (!p.equals("/") && parent(p).equals(dir) && (deleted || !n.get("deleted").getAsBoolean())) out.add(n);
            }
        }
        out.sort((a, b) -> a.get("folder").getAsBoolean() != b.get("folder").getAsBoolean()
                ? (a.get("folder").getAsBoolean() ? -1 : 1)
                : name(a.get("path").getAsString()).compareToIgnoreCase(name(b.get("path").getAsString())));
        return out;
    }

    /** GET metadata/{path}/?listing&deleted&limit&offset */
    private Response metadata(Request r) {
        String uid = r.userId();
        Map<String, JsonObject> t = tree(r.server.store, uid);
        String path = norm(r.param("path"));
        boolean deleted = "true".equals(r.query("deleted"));
        JsonObject n = t.get(path);
        if (n == null || (n.get("deleted").getAsBoolean() && !deleted)) throw new HttpError(404, "no such file or folder: " + path);
        JsonObject o = meta(r.server, uid, n);
        if (n.get("folder").getAsBoolean() && !"false".equals(r.query("listing"))) {
            List<JsonObject> all = children(t, path, deleted);
            int offset = r.queryInt("offset", 0), limit = r.queryInt("limit", 1000);
            JsonArray content = new JsonArray();
            for (int i = offset; i < Math.min(all.size(), offset + limit); i++) content.add(meta(r.server, uid, all.get(i)));
            o.add("content", content);
        }
        return Response.json(o);
    }

    // ---- downloads ----

    /** GET files/get/{path}: where to download the file (a link with its own key). */
    private Response get(Request r) {
        String uid = r.userId();
        JsonObject n = node(tree(r.server.store, uid), norm(r.param("path")));
        if (n.get("folder").getAsBoolean()) throw new HttpError(400, "a folder has no content");
        JsonObject o = new JsonObject();
        o.addProperty("url", r.server.url("/files-data/" + uid + "/" + n.get("secret").getAsString()));
        o.add("path", n.get("path"));
        o.addProperty("method", "GET");
        o.add("version", n.get("version"));
        o.add("size", n.get("size"));
        o.add("checksum", n.get("checksum"));
        o.add("created", n.get("created"));
        o.add("modified", n.get("modified"));
        o.add("deleted", n.get("deleted"));
        return Response.json(o);
    }

    private static JsonObject bySecret(Request r) {
        Map<String, JsonObject> t = tree(r.server.store, r.param("userId"));
        synchronized (t) {
            for (JsonObject n : t.values()) {
                if (n.has("secret") && n.get("secret").getAsString().equals(r.param("secret")) && !n.get("deleted").getAsBoolean()) return n;
            }
        }
        throw new HttpError(404, "no such file");
    }

    private Response data(Request r) {
        JsonObject n = bySecret(r);
        return Response.bytes(r, r.server.store.blob(n.get("blob").getAsString()), n.get("mime").getAsString());
    }

    private Response thumb(Request r) throws Exception {
        JsonObject n = bySecret(r);
        int max = switch (r.param("size")) {
            case "small" -> 256;
            case "middle" -> 512;
            default -> 1024;
        };
        byte[] scaled = PhotosApi.scaledJpeg(r.server.store.blob(n.get("blob").getAsString()), max);
        if (scaled == null) throw new HttpError(404, "no thumbnail");
        return Response.bytes(r, scaled, "image/jpeg");
    }

    /** A public link: a file's bytes, or a page listing a folder. */
    private Response publicLink(Request r) {
        String hash = r.param("hash");
        JsonObject pub = r.server.store.get("fs_public", hash);
        if (pub == null) throw new HttpError(404, "no such link");
        String uid = pub.get("user").getAsString();
        Map<String, JsonObject> t = tree(r.server.store, uid);
        JsonObject n = node(t, pub.get("path").getAsString());
        if (!n.get("folder").getAsBoolean()) {
            return Response.bytes(r, r.server.store.blob(n.get("blob").getAsString()), n.get("mime").getAsString())
                    .header("Content-Disposition", "inline; filename=\"" + name(n.get("path").getAsString()) + "\"");
        }
        StringBuilder body = new StringBuilder("<h1>" + name(n.get("path").getAsString()) + "</h1><ul>");
        for (JsonObject c : children(t, n.get("path").getAsString(), false)) {
            body.append("<li>").append(name(c.get("path").getAsString()).replace("<", "&lt;")).append("</li>");
        }
        return AccountApi.page("Shared folder", body.append("</ul>").toString());
    }

    // ---- uploads ----

    /**
     * POST files/create/ {path, overwrite, version, created, modified, device_id, device_reference,
     * size, multipart}: an upload. Whole files go to "url" (part 0); multipart ones part by part
     * (create_part/ with temp_path); then a POST to confirm_url makes the file.
     */
    private Response create(Request r) {
        String uid = r.userId();
        JsonObject body = r.json();
        Map<String, JsonObject> t = tree(r.server.store, uid);
        String path = norm(body.get("path").getAsString());
        JsonObject dir = t.get(parent(path));
        if (dir == null || dir.get("deleted").getAsBoolean() || !dir.get("folder").getAsBoolean()) throw new HttpError(404, "no such folder");
        JsonObject existing = t.get(path);
        boolean overwrite = body.has("overwrite") && body.get("overwrite").getAsBoolean();
        if (existing != null && !existing.get("deleted").getAsBoolean() && (!overwrite || existing.get("folder").getAsBoolean())) {
            throw new HttpError(409, "already exists: " + path);
        }
        // an update names the version it replaces; a file changed since then is a conflict
        JsonElement version = body.get("version");
        if (existing != null && version != null && !version.isJsonNull() && version.getAsLong() != existing.get("version").getAsLong()) {
            throw new HttpError(409, "changed since version " + version);
        }
        JsonObject up = body.deepCopy();
        up.addProperty("user", uid);
        up.addProperty("path", path);
        up.add("parts", new JsonObject());
        r.server.store.insert(UPLOADS, up);
        String id = up.get("id").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("url", r.server.url("/files-upload/" + id + "/0"));
        o.addProperty("method", "PUT");
        o.add("headers", contentTypeHeader());
        o.add("parameters", new JsonObject());
        o.addProperty("confirm_url", r.server.url("/api/2/files/confirm/" + id));
        o.addProperty("temp_path", id);
        return Response.json(o);
    }

    private static JsonObject contentTypeHeader() {
        JsonObject h = new JsonObject();
        h.addProperty("Content-Type", "application/octet-stream");
        return h;
    }

    private JsonObject upload(Request r, String id) {
        JsonObject up = r.server.store.get(UPLOADS, id);
        if (up == null) throw new HttpError(404, "no such upload");
        return up;
    }

    /** POST files/create_part/ {temp_path, part_num}: where to send that part. */
    private Response createPart(Request r) {
        String uid = r.userId();
        JsonObject body = r.json();
        JsonObject up = upload(r, body.get("temp_path").getAsString());
        if (!up.get("user").getAsString().equals(uid)) throw new HttpError(404, "no such upload");
        int part = body.get("part_num").getAsInt();
        if (part < 1) throw new HttpError(400, "parts count from 1");
        JsonObject o = new JsonObject();
        o.addProperty("url", r.server.url("/files-upload/" + up.get("id").getAsString() + "/" + part));
        o.addProperty("method", "PUT");
        o.add("headers", contentTypeHeader());
        o.add("parameters", new JsonObject());
        return Response.json(o);
    }

    private Response uploadPart(Request r) {
        if (!r.method.equals("PUT") && !r.method.equals("POST")) throw new HttpError(405, "PUT the part");
        JsonObject up = upload(r, r.param("uploadId"));
        JsonObject parts = up.getAsJsonObject("parts");
        synchronized (parts) {
            if (parts.has(r.param("part"))) r.server.store.removeBlob(parts.get(r.param("part")).getAsString());
            parts.addProperty(r.param("part"), r.server.store.putBlob(r.body));
        }
        return Response.status(200).header("ETag", "\"" + r.body.length + "\"");
    }

    /** POST confirm_url: joins the upload's bytes (part 0, else parts 1..n), checks the size, writes the file. */
    private Response confirm(Request r) throws Exception {
        String uid = r.userId();
        Store store = r.server.store;
        JsonObject up = upload(r, r.param("uploadId"));
        if (!up.get("user").getAsString().equals(uid)) throw new HttpError(404, "no such upload");
        JsonObject parts = up.getAsJsonObject("parts");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (parts.has("0")) {
            all.write(store.blob(parts.get("0").getAsString()));
        } else {
            for (int i = 1; i <= parts.size(); i++) {
                if (!parts.has(String.valueOf(i))) throw new HttpError(400, "part " + i + " is missing");
                all.write(store.blob(parts.get(String.valueOf(i)).getAsString()));
            }
        }
        byte[] data = all.toByteArray();
        if (up.has("size") && up.get("size").getAsLong() != data.length) {
            throw new HttpError(400, "got " + data.length + " bytes of " + up.get("size").getAsLong());
        }
        Map<String, JsonObject> t = tree(store, uid);
        String path = up.get("path").getAsString();
        JsonObject n;
        synchronized (t) {
            JsonObject dir = t.get(parent(path));
            if (dir == null || dir.get("deleted").getAsBoolean()) throw new HttpError(404, "no such folder");
            n = writeFile(store, uid, t, path, data,
                    up.has("created") ? up.get("created").getAsLong() : System.currentTimeMillis(),
                    up.has("modified") ? up.get("modified").getAsLong() : System.currentTimeMillis());
            JsonObject client = new JsonObject();
            client.add("device_id", up.has("device_id") ? up.get("device_id") : JsonNull.INSTANCE);
            client.add("device_reference", up.has("device_reference") ? up.get("device_reference") : JsonNull.INSTANCE);
            n.add("client_data", client);
        }
        for (String k : parts.keySet()) store.removeBlob(parts.get(k).getAsString());
        store.remove(UPLOADS, up.get("id").getAsString());
        r.server.publish(uid, "fs", "file_created", meta(r.server, uid, n));
        return Response.json(meta(r.server, uid, n));
    }

    /** Writes (or overwrites) a file node and accounts for its bytes. */
    static JsonObject writeFile(Store store, String uid, Map<String, JsonObject> t, String path, byte[] data, long created, long modified) throws Exception {
        JsonObject old = t.get(path);
        if (old != null) dropNode(store, uid, t, path);
        JsonObject n = new JsonObject();
        n.addProperty("path", path);
        n.addProperty("folder", false);
        n.addProperty("created", created);
        n.addProperty("modified", modified);
        n.addProperty("version", store.now());
        n.addProperty("deleted", false);
        n.addProperty("size", data.length);
        n.addProperty("checksum", PhotosApi.checksum(data));
        String mime = URLConnection.guessContentTypeFromName(name(path));
        n.addProperty("mime", mime == null ? "application/octet-stream" : mime);
        n.addProperty("blob", store.putBlob(data));
        n.addProperty("secret", store.newToken());
        t.put(path, n);
        store.addUsage(uid, iconType(n), data.length, 1);
        return n;
    }

    /** Removes one node for good, with its bytes and public link. */
    static void dropNode(Store store, String uid, Map<String, JsonObject> t, String path) {
        JsonObject n = t.remove(path);
        if (n == null) return;
        if (n.has("public_hash") && !n.get("public_hash").isJsonNull()) store.remove("fs_public", n.get("public_hash").getAsString());
        if (!n.get("folder").getAsBoolean()) {
            store.addUsage(uid, iconType(n), -n.get("size").getAsLong(), -1);
            boolean shared = false;
            for (JsonObject other : t.values()) shared |= other.has("blob") && other.get("blob").equals(n.get("blob"));
            if (!shared) store.removeBlob(n.get("blob").getAsString());
        }
    }

    // ---- file operations ----

    private Response folderCreate(Request r) {
        String uid = r.userId();
        Store store = r.server.store;
        JsonObject body = r.json();
        Map<String, JsonObject> t = tree(store, uid);
        String path = norm(body.get("path").getAsString());
        synchronized (t) {
            node(t, parent(path));
            JsonObject existing = t.get(path);
            if (existing != null && !existing.get("deleted").getAsBoolean()) throw new HttpError(403, "already exists: " + path);
            if (existing != null) dropNode(store, uid, t, path);
            long now = System.currentTimeMillis();
            JsonObject n = folder(store, path, body.has("created") ? body.get("created").getAsLong() : now,
                    body.has("modified") ? body.get("modified").getAsLong() : now);
            t.put(path, n);
            r.server.publish(uid, "fs", "folder_created", meta(r.server, uid, n));
            return Response.json(meta(r.server, uid, n));
        }
    }

    /**
     * POST fileops/move/ or copy/ {from_path, to_path, overwrite}: to_path is the folder to put it in
     * (or, when no such folder exists, the new path). 409 moving within the same folder, 424 into
     * itself, 403 when the target exists and overwrite is off.
     */
    private Response moveOrCopy(Request r, boolean move) throws Exception {
        String uid = r.userId();
        Store store = r.server.store;
        JsonObject body = r.json();
        Map<String, JsonObject> t = tree(store, uid);
        String from = norm(body.get("from_path").getAsString());
        String to = norm(body.get("to_path").getAsString());
        boolean overwrite = !body.has("overwrite") || body.get("overwrite").getAsBoolean();
        synchronized (t) {
            JsonObject src = node(t, from);
            if (from.equals("/")) throw new HttpError(400, "the root stays");
            JsonObject toNode = t.get(to);
            String target = toNode != null && !toNode.get("deleted").getAsBoolean() && toNode.get("folder").getAsBoolean()
                    ? join(to, name(from)) : to;
            node(t, parent(target));
            if (target.equals(from) || (move && parent(target).equals(parent(from)) && name(target).equals(name(from)))) {
                throw new HttpError(409, "already in that folder");
            }
            if (under(target, from)) throw new HttpError(424, "into itself");
            JsonObject existing = t.get(target);
            if (existing != null && !existing.get("deleted").getAsBoolean() && !overwrite) throw new HttpError(403, "already exists: " + target);
            for (String p : subtree(t, target)) dropNode(store, uid, t, p);
            for (String p : subtree(t, from)) {
                JsonObject n = t.get(p);
                if (!move && n.get("deleted").getAsBoolean() && !p.equals(from)) continue;
                String np = target + p.substring(from.length());
                JsonObject m = n.deepCopy();
                m.addProperty("path", np);
                m.addProperty("version", store.now());
                m.remove("public_hash");
                if (move) {
                    t.remove(p);
                    if (n.has("public_hash") && !n.get("public_hash").isJsonNull()) {
                        m.add("public_hash", n.get("public_hash"));
                        store.get("fs_public", n.get("public_hash").getAsString()).addProperty("path", np);
                    }
                } else {
                    m.addProperty("secret", store.newToken());
                    if (!m.get("folder").getAsBoolean()) store.addUsage(uid, iconType(m), m.get("size").getAsLong(), 1);
                }
                t.put(np, m);
            }
            return Response.json(meta(r.server, uid, t.get(target)));
        }
    }

    /** POST fileops/rename/ {path, newname}; 403 when the name is taken. */
    private Response rename(Request r) {
        JsonObject body = r.json();
        String newName = body.get("newname").getAsString();
        if (newName.isBlank() || newName.contains("/")) throw new HttpError(400, "bad name");
        String from = norm(body.get("path").getAsString());
        String target = join(parent(from), newName);
        Map<String, JsonObject> t = tree(r.server.store, r.userId());
        JsonObject existing = t.get(target);
        if (existing != null && !existing.get("deleted").getAsBoolean() && !target.equals(from)) throw new HttpError(403, "already exists: " + target);
        synchronized (t) {
            node(t, from);
            if (target.equals(from)) return Response.json(meta(r.server, r.userId(), t.get(from)));
            for (String p : subtree(t, target)) dropNode(r.server.store, r.userId(), t, p);
            for (String p : subtree(t, from)) {
                JsonObject n = t.remove(p);
                String np = target + p.substring(from.length());
                n.addProperty("path", np);
                n.addProperty("version", r.server.store.now());
                if (n.has("public_hash") && !n.get("public_hash").isJsonNull()) {
                    r.server.store.get("fs_public", n.get("public_hash").getAsString()).addProperty("path", np);
                }
                t.put(np, n);
            }
            JsonObject renamed = meta(r.server, r.userId(), t.get(target));
            JsonObject event = renamed.deepCopy();
            event.addProperty("oldname", name(from));
            r.server.publish(r.userId(), "fs", t.get(target).get("folder").getAsBoolean() ? "folder_renamed" : "file_renamed", event);
            return Response.json(renamed);
        }
    }

    /** Deletes a node: into the trash (marked deleted) or, without_trash, for good. only_empty keeps full folders. */
    static JsonObject deleteNode(Store store, String uid, Map<String, JsonObject> t, String path, boolean onlyEmpty, boolean withoutTrash) {
        synchronized (t) {
            JsonObject n = node(t, path);
            if (path.equals("/")) throw new HttpError(400, "the root stays");
            if (onlyEmpty && n.get("folder").getAsBoolean() && !children(t, path, false).isEmpty()) throw new HttpError(400, "the folder is not empty");
            JsonObject result = n.deepCopy();
            result.addProperty("deleted", true);
            for (String p : subtree(t, path)) {
                if (withoutTrash) {
                    dropNode(store, uid, t, p);
                } else {
                    t.get(p).addProperty("deleted", true);
                    t.get(p).addProperty("version", store.now());
                }
            }
            return result;
        }
    }

    /** POST fileops/delete/ {path, only_empty, without_trash}. */
    private Response delete(Request r) {
        String uid = r.userId();
        JsonObject body = r.json();
        JsonObject n = deleteNode(r.server.store, uid, tree(r.server.store, uid), norm(body.get("path").getAsString()),
                body.has("only_empty") && body.get("only_empty").getAsBoolean(),
                body.has("without_trash") && body.get("without_trash").getAsBoolean());
        r.server.publish(uid, "fs", n.get("folder").getAsBoolean() ? "folder_deleted" : "file_deleted", meta(r.server, uid, n));
        return Response.json(meta(r.server, uid, n));
    }

    /** POST fileops/multi/delete/ {path[], only_empty, without_trash}: done as a task; its result counts and lists the nodes. */
    private Response multiDelete(Request r) {
        String uid = r.userId();
        Store store = r.server.store;
        JsonObject body = r.json();
        Map<String, JsonObject> t = tree(store, uid);
        int ok = 0, failed = 0;
        JsonArray nodes = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("path")) {
            try {
                nodes.add(meta(r.server, uid, deleteNode(store, uid, t, norm(e.getAsString()),
                        body.has("only_empty") && body.get("only_empty").getAsBoolean(),
                        body.has("without_trash") && body.get("without_trash").getAsBoolean())));
                ok++;
            } catch (HttpError err) {
                failed++;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", ok);
        result.addProperty("failed", failed);
        result.add("nodes", nodes);
        JsonObject task = new JsonObject();
        task.addProperty("user", uid);
        task.add("result", result);
        store.insert(TASKS, task);
        JsonObject o = new JsonObject();
        o.addProperty("location", r.server.url("/api/2/task/" + task.get("id").getAsString() + "/"));
        return Response.json(o);
    }

    private JsonObject taskOf(Request r) {
        JsonObject task = r.server.store.get(TASKS, r.param("taskId"));
        if (task == null || !task.get("user").getAsString().equals(r.userId())) throw new HttpError(404, "no such task");
        return task;
    }

    private Response task(Request r) {
        JsonObject task = taskOf(r);
        JsonObject o = new JsonObject();
        // The state is always the fixed value "done" because multiDelete has already finished
        // every deletion and stored the result before it returns the task location. A client that
        // polls the task therefore gets the result on its first request here, even where a service
        // that runs the task in the background would first report it unfinished.
        o.addProperty("state", "done");
        o.addProperty("result_url", r.server.url("/api/2/task/" + task.get("id").getAsString() + "/result/"));
        return Response.json(o);
    }

    private Response taskResult(Request r) {
        return Response.json(taskOf(r).get("result"));
    }

    /** POST links/create/ or links/delete/ {path}: the node's public link (public_hash) made or removed. */
    private Response link(Request r, boolean create) {
        String uid = r.userId();
        Store store = r.server.store;
        Map<String, JsonObject> t = tree(store, uid);
        synchronized (t) {
            JsonObject n = node(t, norm(r.json().get("path").getAsString()));
            boolean has = n.has("public_hash") && !n.get("public_hash").isJsonNull();
            if (create && !has) {
                JsonObject pub = new JsonObject();
                pub.addProperty("user", uid);
                pub.add("path", n.get("path"));
                String hash = store.newToken();
                store.table("fs_public").put(hash, pub);
                n.addProperty("public_hash", hash);
                n.addProperty("public_hash_created_time", System.currentTimeMillis());
            } else if (!create && has) {
                store.remove("fs_public", n.get("public_hash").getAsString());
                n.add("public_hash", JsonNull.INSTANCE);
                n.addProperty("public_hash_created_time", 0);
            }
            JsonObject o = meta(r.server, uid, n);
            if (create) o.addProperty("public_url", r.server.url("/public/" + n.get("public_hash").getAsString()));
            return Response.json(o);
        }
    }

    /**
     * GET files/search/?query&path&file_types[]&created_from&created_to&modified_from&modified_to&offset&limit:
     * live nodes under path whose name contains the query, of the given icon types.
     */
    private Response search(Request r) {
        String uid = r.userId();
        Map<String, JsonObject> t = tree(r.server.store, uid);
        String q = r.query("query") == null ? "" : r.query("query").toLowerCase(Locale.ROOT);
        String dir = norm(r.query("path"));
        List<String> types = r.queryAll("file_types");
        List<JsonObject> all = new ArrayList<>();
        synchronized (t) {
            for (JsonObject n : t.values()) {
                String p = n.get("path").getAsString();
                if (n.get("deleted").getAsBoolean() || !under(p, dir) || !name(p).toLowerCase(Locale.ROOT).contains(q)) continue;
                if (!types.isEmpty() && !types.contains(iconType(n))) continue;
                if (!inRange(r, "created", n) || !inRange(r, "modified", n)) continue;
                all.add(n);
            }
        }
        all.sort((a, b) -> a.get("path").getAsString().compareToIgnoreCase(b.get("path").getAsString()));
        int offset = r.queryInt("offset", 0), limit = r.queryInt("limit", 500);
        JsonArray content = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) content.add(meta(r.server, uid, all.get(i)));
        JsonObject o = new JsonObject();
        o.add("content", content);
        o.addProperty("is_last_page", offset + limit >= all.size());
        return Response.json(o);
    }

    private static boolean inRange(Request r, String field, JsonObject n) {
        String from = r.query(field + "_from"), to = r.query(field + "_to");
        long v = n.get(field).getAsLong();
        return (from == null || v >= Long.parseLong(from)) && (to == null || v <= Long.parseLong(to));
    }
}
