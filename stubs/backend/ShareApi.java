// Backend stand-in (see BackendServer): sharing of photo albums. An album's shared link (public
// "all", "password" or "collaborators"), its collaborators, the link's meta and password tokens,
// the public page of a link, and the albums shared with the signed-in user.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer.HttpError;
import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class ShareApi implements BackendServer.Api {

    static final String SHARES = "photo_shares";
    static final int MAX_COLLABORATORS = 20;
    static final String S = AlbumsApi.A + "/{albumId}/share";
    static final String W = "/api/2/users/{userId}/shared_with_me/photo_albums";

    @Override
    public void register(BackendServer s) {
        s.route("GET", S, r -> Response.json(shareDto(r.server, openedShare(r))));
        s.route("PUT", S, this::setShare);
        s.route("PATCH", S, this::editShare);
        s.route("DELETE", S, this::deleteShare);
        s.route("GET", S + "/collaborators", this::collaborators);
        s.route("POST", S + "/collaborators", this::addCollaborator);
        s.route("PATCH", S + "/collaborators/{collaboratorId}", this::editCollaborator);
        s.route("DELETE", S + "/collaborators/{collaboratorId}", this::deleteCollaborator);
        s.route("GET", "/api/2/shares/{shareId}", this::meta);
        s.route("POST", "/api/2/shares/{shareId}/tokens", this::token);
        s.route("GET", "/s/{shareId}", this::publicPage);
        s.route("GET", W, this::sharedWithMe);
        s.route("GET", W + "/{shareId}", r -> Response.json(AlbumsApi.albumDto(r, albumOf(r, foreignShare(r)), 1)));
        s.route("GET", W + "/{shareId}/share", r -> Response.json(shareDto(r.server, foreignShare(r))));
        s.route("PATCH", W + "/{shareId}", r -> Response.json(AlbumsApi.albumDto(r, albumOf(r, foreignShare(r)), 1)));
        s.route("DELETE", W + "/{shareId}", this::hide);
    }

    static JsonObject shareOfAlbum(Store store, String albumId) {
        for (JsonObject sh : store.list(SHARES)) if (sh.get("album_id").getAsString().equals(albumId)) return sh;
        return null;
    }

    /** An expiry as the app writes it ("2030-01-01T00:00:00+0000") or in ISO form ("...Z", "...+00:00"). */
    static Instant instant(String s) {
        return OffsetDateTime.parse(s, new DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .appendPattern("[XXX][XX]").toFormatter()).toInstant();
    }

    static boolean expired(JsonObject share) {
        JsonElement e = share.get("expires");
        return e != null && !e.isJsonNull() && !e.getAsString().isEmpty() && instant(e.getAsString()).isBefore(Instant.now());
    }

    static boolean contains(JsonArray a, String v) {
        for (JsonElement e : a) if (e.getAsString().equals(v)) return true;
        return false;
    }

    static JsonObject collaboratorOf(Store store, JsonObject share, String uid) {
        if (uid == null) return null;
        String login = store.user(uid).get("login").getAsString();
        for (JsonElement e : share.getAsJsonArray("collaborators")) {
            if (e.getAsJsonObject().get("phone_or_email").getAsString().equalsIgnoreCase(login)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Whether a user (null: nobody signed in) may open the shared album. */
    static boolean mayOpen(Store store, JsonObject share, String uid) {
        if (uid != null && store.mayActFor(uid, share.get("owner").getAsString())) return true;
        if (expired(share)) return false;
        return switch (share.get("access_type").getAsString()) {
            case "all" -> true;
            case "password" -> uid != null && contains(share.getAsJsonArray("authorized"), uid);
            case "collaborators" -> collaboratorOf(store, share, uid) != null;
            default -> false;
        };
    }

    static JsonObject shareDto(BackendServer s, JsonObject sh) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "created", "updated", "access_type", "expires", "permission"}) o.add(k, sh.get(k));
        o.addProperty("collaborators_count", sh.getAsJsonArray("collaborators").size());
        JsonObject links = new JsonObject();
        JsonObject album = s.store.get(AlbumsApi.ALBUMS, sh.get("album_id").getAsString());
        links.add("self", AccountApi.href(s.url(AlbumsApi.albumPath(album) + "/share")));
        links.add("public_url", AccountApi.href(s.url("/s/" + sh.get("id").getAsString())));
        o.add("_links", links);
        return o;
    }

    /** The share of the path's album, for its owner. */
    private static JsonObject ownShare(Request r) {
        JsonObject a = ownAlbum(r);
        JsonObject sh = shareOfAlbum(r.server.store, a.get("id").getAsString());
        if (sh == null) throw new HttpError(404, "the album is not shared");
        return sh;
    }

    /** The share of the path's album, for its owner and for whoever the link lets open the album. */
    private static JsonObject openedShare(Request r) {
        JsonObject sh = shareOfAlbum(r.server.store, AlbumsApi.album(r, false).get("id").getAsString());
        if (sh == null) throw new HttpError(404, "the album is not shared");
        return sh;
    }

    private static JsonObject ownAlbum(Request r) {
        JsonObject a = AlbumsApi.album(r, true);
        if (!r.server.store.mayActFor(r.userId(), a.get("owner").getAsString())) throw new HttpError(403, "only the owner shares the album");
        return a;
    }

    /** Applies {access_type, password, expires, permission} (present keys only) to a share. */
    private static void configure(JsonObject sh, JsonObject body) {
        if (body.has("access_type") && !body.get("access_type").isJsonNull()) {
            String type = body.get("access_type").getAsString();
            if (!List.of("all", "password", "collaborators").contains(type)) throw new HttpError(400, "unknown access_type");
            sh.addProperty("access_type", type);
        }
        if (body.has("password")) sh.add("password", body.get("password"));
        if (body.has("expires")) {
            JsonElement e = body.get("expires");
            if (!e.isJsonNull() && !e.getAsString().isEmpty()) instant(e.getAsString());
            sh.add("expires", e);
        }
        if (body.has("permission") && !body.get("permission").isJsonNull()) {
            String p = body.get("permission").getAsString();
            if (!p.equals("read") && !p.equals("write")) throw new HttpError(400, "permission is read or write");
            sh.addProperty("permission", p);
        }
        if (sh.get("access_type").getAsString().equals("password")
                && (!sh.has("password") || sh.get("password").isJsonNull() || sh.get("password").getAsString().isBlank())) {
            throw new HttpError(400, "a password link needs a password");
        }
        if (!sh.get("access_type").getAsString().equals("password")) sh.add("password", com.google.gson.JsonNull.INSTANCE);
        sh.addProperty("updated", Instant.now().toString());
    }

    /** PUT set_share: creates the album's shared link or sets it anew. */
    private Response setShare(Request r) {
        JsonObject a = ownAlbum(r);
        Store store = r.server.store;
        JsonObject sh = shareOfAlbum(store, a.get("id").getAsString());
        boolean created = sh == null;
        if (created) {
            sh = new JsonObject();
            sh.addProperty("album_id", a.get("id").getAsString());
            sh.addProperty("owner", a.get("owner").getAsString());
            sh.addProperty("created", Instant.now().toString());
            sh.addProperty("access_type", "all");
            sh.addProperty("permission", "read");
            sh.add("expires", com.google.gson.JsonNull.INSTANCE);
            sh.add("collaborators", new JsonArray());
            sh.add("authorized", new JsonArray());
            sh.add("hidden", new JsonArray());
            sh.add("tokens", new JsonArray());
        }
        configure(sh, r.json());
        if (created) store.insert(SHARES, sh);
        return Response.json(created ? 201 : 200, shareDto(r.server, sh));
    }

    private Response editShare(Request r) {
        JsonObject sh = ownShare(r);
        configure(sh, r.json());
        return Response.json(shareDto(r.server, sh));
    }

    private Response deleteShare(Request r) {
        JsonObject sh = ownShare(r);
        r.server.store.remove(SHARES, sh.get("id").getAsString());
        return Response.status(204);
    }

    // ---- collaborators ----

    private static JsonObject collaboratorDto(BackendServer s, JsonObject sh, JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "created", "updated", "phone_or_email", "permission", "firstOpened"}) o.add(k, c.get(k));
        JsonObject album = s.store.get(AlbumsApi.ALBUMS, sh.get("album_id").getAsString());
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(s.url(AlbumsApi.albumPath(album) + "/share/collaborators/" + c.get("id").getAsString())));
        o.add("_links", links);
        return o;
    }

    private Response collaborators(Request r) {
        JsonObject sh = ownShare(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : sh.getAsJsonArray("collaborators")) list.add(collaboratorDto(r.server, sh, e.getAsJsonObject()));
        JsonObject embedded = new JsonObject();
        embedded.add("collaborators", list);
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(r.server.url(r.path)));
        JsonObject o = new JsonObject();
        o.addProperty("max_collaborators_count", MAX_COLLABORATORS);
        o.add("_links", links);
        o.add("_embedded", embedded);
        return Response.json(o);
    }

    private static Response collaboratorError(String description, String code, JsonObject detail) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("description", description);
        o.add("detail", detail);
        return Response.json(400, o);
    }

    /** POST collaborators {phone_or_email, permission}. */
    private Response addCollaborator(Request r) {
        JsonObject sh = ownShare(r);
        JsonObject body = r.json();
        String who = body.has("phone_or_email") ? body.get("phone_or_email").getAsString().trim() : "";
        if (who.isEmpty()) throw new HttpError(400, "phone_or_email is required");
        JsonArray list = sh.getAsJsonArray("collaborators");
        synchronized (list) {
            JsonObject detail = new JsonObject();
            if (who.equalsIgnoreCase(r.server.store.user(sh.get("owner").getAsString()).get("login").getAsString())
                    || who.equalsIgnoreCase(r.server.store.user(r.userId()).get("login").getAsString())) {
                detail.addProperty("phone_or_email", "The owner of the share cannot be a collaborator");
                return collaboratorError("Bad request", "validation_error", detail);
            }
            for (JsonElement e : list) {
                if (e.getAsJsonObject().get("phone_or_email").getAsString().equalsIgnoreCase(who)) {
                    detail.addProperty("phone_or_email", "This collaborator already added");
                    return collaboratorError("Bad request", "validation_error", detail);
                }
            }
            if (list.size() >= MAX_COLLABORATORS) {
                detail.addProperty("max_count", MAX_COLLABORATORS);
                return collaboratorError("Too many collaborators", "CollaboratorsCountExceededError", detail);
            }
            String now = Instant.now().toString();
            JsonObject c = new JsonObject();
            c.addProperty("id", r.server.store.newId());
            c.addProperty("created", now);
            c.addProperty("updated", now);
            c.addProperty("phone_or_email", who);
            c.addProperty("permission", body.has("permission") ? body.get("permission").getAsString() : "read");
            c.addProperty("firstOpened", "");
            list.add(c);
            return Response.json(201, collaboratorDto(r.server, sh, c));
        }
    }

    private JsonObject collaborator(Request r, JsonObject sh) {
        for (JsonElement e : sh.getAsJsonArray("collaborators")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(r.param("collaboratorId"))) return e.getAsJsonObject();
        }
        throw new HttpError(404, "no such collaborator");
    }

    /** PATCH collaborator ?permission= */
    private Response editCollaborator(Request r) {
        JsonObject sh = ownShare(r);
        JsonObject c = collaborator(r, sh);
        String p = r.form("permission");
        if (p == null && r.json().has("permission")) p = r.json().get("permission").getAsString();
        if (p == null || (!p.equals("read") && !p.equals("write"))) throw new HttpError(400, "permission is read or write");
        c.addProperty("permission", p);
        c.addProperty("updated", Instant.now().toString());
        return Response.json(collaboratorDto(r.server, sh, c));
    }

    private Response deleteCollaborator(Request r) {
        JsonObject sh = ownShare(r);
        JsonObject c = collaborator(r, sh);
        sh.getAsJsonArray("collaborators").remove(c);
        return Response.status(204);
    }

    // ---- link meta, tokens, public page ----

    /** A share by id that has not expired; 404 otherwise. */
    private static JsonObject share(Request r) {
        JsonObject sh = r.server.store.get(SHARES, r.param("shareId"));
        if (sh == null || expired(sh)) throw new HttpError(404, "no such shared link");
        return sh;
    }

    /** The viewer: the signed-in user, else null ("Authorization: Bearer <token>" may open a password link). */
    private static String viewer(Request r, JsonObject sh) {
        return r.server.store.userForToken(r.token());
    }

    private static boolean bearerOpens(Request r, JsonObject sh) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") && contains(sh.getAsJsonArray("tokens"), auth.substring(7).trim());
    }

    /** GET /api/2/shares/{id}: SharedLinkMinDto; the album link only for who may open it. */
    private Response meta(Request r) {
        JsonObject sh = share(r);
        Store store = r.server.store;
        String uid = viewer(r, sh);
        boolean mine = uid != null && store.mayActFor(uid, sh.get("owner").getAsString());
        boolean open = mayOpen(store, sh, uid) || bearerOpens(r, sh);
        if (open && uid != null && !mine) {
            JsonArray authorized = sh.getAsJsonArray("authorized");
            synchronized (authorized) {
                if (!contains(authorized, uid)) authorized.add(uid);
            }
            JsonObject c = collaboratorOf(store, sh, uid);
            if (c != null && c.get("firstOpened").getAsString().isEmpty()) c.addProperty("firstOpened", Instant.now().toString());
        }
        JsonObject o = new JsonObject();
        o.add("id", sh.get("id"));
        o.add("access_type", sh.get("access_type"));
        o.addProperty("share_type", "photo_album");
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(r.server.url("/api/2/shares/" + sh.get("id").getAsString())));
        String albumUrl = r.server.url(AlbumsApi.albumPath(store.get(AlbumsApi.ALBUMS, sh.get("album_id").getAsString())));
        if (mine) links.add("my_resource", AccountApi.href(albumUrl));
        else if (open) links.add("not_my_resource", AccountApi.href(albumUrl));
        if (sh.get("access_type").getAsString().equals("password") && !mine) {
            links.add("tokens", AccountApi.href(r.server.url("/api/2/shares/" + sh.get("id").getAsString() + "/tokens")));
        }
        o.add("_links", links);
        return Response.json(o);
    }

    /** POST /api/2/shares/{id}/tokens ({"password"} or ?password=): a token for a password link; 400 for a wrong one. */
    private Response token(Request r) {
        JsonObject sh = share(r);
        String password = r.query("password");
        if (password == null && r.body.length > 0) {
            JsonElement body = JsonParser.parseString(r.bodyText());
            if (body.isJsonObject() && body.getAsJsonObject().has("password")) password = body.getAsJsonObject().get("password").getAsString();
        }
        if (!sh.get("access_type").getAsString().equals("password")) throw new HttpError(400, "not a password link");
        if (password == null || sh.get("password").isJsonNull() || !password.equals(sh.get("password").getAsString())) {
            throw new HttpError(400, "wrong password");
        }
        String token = r.server.store.newToken();
        sh.getAsJsonArray("tokens").add(token);
        String uid = viewer(r, sh);
        if (uid != null) {
            JsonArray authorized = sh.getAsJsonArray("authorized");
            synchronized (authorized) {
                if (!contains(authorized, uid)) authorized.add(uid);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("expires", Instant.now().plusSeconds(24 * 3600).toString());
        JsonObject links = new JsonObject();
        links.add("self", AccountApi.href(r.server.url(r.path)));
        links.add("not_my_resource", AccountApi.href(r.server.url(AlbumsApi.albumPath(
                r.server.store.get(AlbumsApi.ALBUMS, sh.get("album_id").getAsString())))));
        o.add("_links", links);
        return Response.json(201, o);
    }

    /** The web page of a public_url: the album's name and its photos (for who may open it). */
    private Response publicPage(Request r) {
        JsonObject sh = share(r);
        JsonObject a = r.server.store.get(AlbumsApi.ALBUMS, sh.get("album_id").getAsString());
        if (!mayOpen(r.server.store, sh, viewer(r, sh)) && !bearerOpens(r, sh)) {
            return AccountApi.page("Shared album", "<p>This album needs a password or an invitation.</p>");
        }
        StringBuilder body = new StringBuilder("<h1>" + a.get("description").getAsString().replace("<", "&lt;") + "</h1>");
        for (JsonObject it : AlbumsApi.liveItems(r.server.store, a)) {
            body.append("<img src=\"").append(r.server.url("/photos-image/" + it.get("id").getAsString() + "/small?jwt="
                    + it.get("secret").getAsString())).append("\">");
        }
        return AccountApi.page("Shared album", body.toString());
    }

    // ---- shared with me ----

    private static List<JsonObject> sharedWith(Store store, String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sh : store.list(SHARES)) {
            if (store.mayActFor(uid, sh.get("owner").getAsString()) || contains(sh.getAsJsonArray("hidden"), uid)) continue;
            boolean joined = collaboratorOf(store, sh, uid) != null || contains(sh.getAsJsonArray("authorized"), uid);
            if (joined && mayOpen(store, sh, uid)) out.add(sh);
        }
        return out;
    }

    private static JsonObject foreignShare(Request r) {
        String uid = r.userId();
        r.pathUser("userId");
        JsonObject sh = share(r);
        if (!sharedWith(r.server.store, uid).contains(sh)) throw new HttpError(404, "not shared with you");
        return sh;
    }

    private static JsonObject albumOf(Request r, JsonObject sh) {
        return r.server.store.get(AlbumsApi.ALBUMS, sh.get("album_id").getAsString());
    }

    /** GET shared_with_me/photo_albums: q limit, cursor_next (the offset of the next page). */
    private Response sharedWithMe(Request r) {
        String uid = r.userId();
        r.pathUser("userId");
        List<JsonObject> all = sharedWith(r.server.store, uid);
        return PhotosApi.page(r, "cursor_next", all, "albums", sh -> AlbumsApi.albumDto(r, albumOf(r, sh), 1));
    }

    /** DELETE shared_with_me/photo_albums/{id}: the album leaves the user's list. */
    private Response hide(Request r) {
        JsonObject sh = foreignShare(r);
        sh.getAsJsonArray("hidden").add(r.userId());
        return Response.json(new JsonObject());
    }
}
