// Backend stand-in (see BackendServer): the endpoints of the start and the account jobs. Single sign-on
// tickets and a sign-in page that sends the browser on to the callback URL with a new session token,
// the account and user records, key-values, settings (the app's and the provisioner's), offers, the
// update check, logout, push subscriptions and feedback with its log upload. Users are unpaid.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import backend.BackendServer.HttpError;
import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class AccountApi implements BackendServer.Api {

    /** Login of the user the sign-in page signs in when none is given. */
    public static final String DEFAULT_LOGIN = "user@example.com";

    @Override
    public void register(BackendServer s) {
        s.route("GET", "/api/2", this::root);
        s.route("POST", "/api/2/sso/tickets", this::createTicket);
        s.route("*", "/sso/login", this::signInPage);
        s.route("GET", "/sso/callback", r -> page("Signed in", "<p>Signed in.</p>"));
        s.route("GET", "/api/2/accounts/get", this::account);
        s.route("*", "/api/2/accounts/logout", this::logout); // a POST without a form goes as GET (ApiClient.postForm)
        s.route("POST", "/api/2/accounts/feedback", this::feedback);
        s.route("POST", "/api/2/accounts/feedback/{id}/logs", this::feedbackLogs);
        s.route("GET", "/api/2/keyvalue/{key}", this::keyValue);
        s.route("GET", "/api/2/users/{userId}", this::user);
        s.route("GET", "/api/3/users/{userId}", this::user);
        s.route("POST", "/api/3/accounts/change_profile", this::changeProfile);
        s.route("GET", "/api/3/users/{userId}/settings_values", r -> settings(r, "settings"));
        s.route("GET", "/provisioning-api/0/users/{userId}/settings_values", r -> settings(r, "provisioner_settings"));
        s.route("GET", "/subscriptions", this::subscriptionsPage);
        s.route("GET", "/api/3/offers", this::offers);
        s.route("GET", "/offers/{type}", r -> page(r.param("type"), "<p>" + r.param("type") + "</p>"));
        s.route("GET", "/api/2/soft/clients/android-client", this::version);
        s.route("GET", "/soft/android-client", r -> page("Download", "<p>Version " + r.server.store.currentVersion + "</p>"));
        s.route("PUT", "/api/2/users/{userId}/push_subscriptions/{authToken}", this::pushSubscribe);
        s.route("DELETE", "/api/2/users/{userId}/push_subscriptions/{authToken}", this::pushUnsubscribe);
        s.route("GET", "/operator", r -> page("Operator", "<p>Operator account</p>"));
    }

    /** Key-values the app reads, made on first use (links need the server's address). */
    private static void seedKeyValues(BackendServer s) {
        JsonObject account = new JsonObject();
        account.addProperty("isEnabled", false);
        account.addProperty("url", s.url("/operator/"));
        account.add("blacklist", new JsonArray());
        account.addProperty("authByCookie", false);
        s.store.table("keyvalue").putIfAbsent("android_indihome_account", account);
    }

    /** GET api/2: links to the other services (no auth). */
    private Response root(Request r) {
        JsonObject links = new JsonObject();
        links.add("self", href(r.server.url("/api/2")));
        links.add("provisioner", href(r.server.url("/provisioning-api")));
        links.add("offers", href(r.server.url("/api/3/offers/")));
        links.add("clp_otp_tokens", href(r.server.url("/api/2/clp_otp_tokens/")));
        JsonObject o = new JsonObject();
        o.add("_links", links);
        return Response.json(o);
    }

    // ---- sign-in ----

    /** POST api/2/sso/tickets/ (form client_id, permanent_auth, device_description): the sign-in page and the callback. */
    private Response createTicket(Request r) {
        JsonObject ticket = new JsonObject();
        ticket.addProperty("client_id", r.form("client_id"));
        ticket.addProperty("permanent_auth", r.form("permanent_auth"));
        ticket.addProperty("device_description", r.form("device_description"));
        r.server.store.insert("sso_tickets", ticket);
        String id = ticket.get("id").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("url", r.server.url("/sso/login?ticket=" + id));
        o.addProperty("callback_url", r.server.url("/sso/callback"));
        return Response.json(201, o);
    }

    /**
     * The sign-in page: signs in the user given by "login" (a query or form field, else the default
     * user), uses up the ticket and sends the browser on to the callback URL with the session token.
     */
    private Response signInPage(Request r) {
        JsonObject ticket = r.server.store.remove("sso_tickets", r.form("ticket"));
        if (ticket == null) throw new HttpError(404, "unknown or used ticket");
        String login = r.form("login");
        String token = r.server.store.createSession(login == null || login.isBlank() ? DEFAULT_LOGIN : login);
        String target = r.server.url("/sso/callback?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
        Response redirect = Response.redirect(target);
        redirect.contentType = "text/html; charset=utf-8";
        redirect.body = ("<html><body><a href=\"" + target + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8);
        return redirect;
    }

    private Response logout(Request r) {
        r.userId();
        r.server.store.endSession(r.token());
        return Response.json(new JsonObject());
    }

    // ---- account and user ----

    /** GET api/2/accounts/get/?storage_stat=true */
    private Response account(Request r) {
        String uid = r.userId();
        Store store = r.server.store;
        JsonObject user = store.user(uid);
        JsonObject o = new JsonObject();
        o.addProperty("name", user.get("name").getAsString());
        o.addProperty("login", user.get("login").getAsString());
        o.addProperty("userid", Long.parseLong(uid));
        o.addProperty("storage_size", store.storageSize(uid));
        o.addProperty("quota_size", store.quotaSize);
        o.addProperty("balance", 0);
        for (JsonObject family : PhotosApi.familiesOf(store, uid)) {
            o.addProperty("family_user_id", family.get("shared_user_id").getAsLong());
        }
        JsonObject features = new JsonObject();
        features.addProperty("billing", false);
        o.add("features", features);
        if ("true".equals(r.query("storage_stat"))) {
            JsonObject sizes = new JsonObject();
            JsonObject counts = new JsonObject();
            store.usage(uid).forEach((type, v) -> {
                sizes.addProperty(type, v[0]);
                counts.addProperty(type, v[1]);
            });
            JsonObject stat = new JsonObject();
            stat.add("file_types_size", sizes);
            stat.add("file_types_count", counts);
            o.add("storage_stat", stat);
        }
        return Response.json(o);
    }

    /** GET api/2/users/{id} and api/3/users/{id}: the user record; p_factor 0 = unpaid. */
    private Response user(Request r) {
        String uid = r.pathUser("userId");
        Store store = r.server.store;
        JsonObject user = store.user(uid);
        long created = user.get("created").getAsLong();
        JsonObject o = new JsonObject();
        o.addProperty("id", Long.parseLong(uid));
        o.addProperty("name", user.get("name").getAsString());
        o.addProperty("role", "user");
        o.addProperty("created", created);
        o.addProperty("updated", created);
        o.addProperty("lang", user.get("lang").getAsString());
        o.addProperty("timezone", "UTC");
        o.addProperty("region", "default");
        o.addProperty("is_active", true);
        o.addProperty("last_login", System.currentTimeMillis());
        o.addProperty("last_activity", System.currentTimeMillis());
        o.addProperty("tenant_id", 1);
        o.addProperty("tenant_name", "default");
        o.addProperty("p_factor", 0);
        o.addProperty("quota_size", store.quotaSize);
        o.addProperty("storage_size", store.storageSize(uid));
        return Response.json(o);
    }

    /** POST api/3/accounts/change_profile/?lang= */
    private Response changeProfile(Request r) {
        JsonObject user = r.server.store.user(r.userId());
        String lang = r.form("lang");
        if (lang != null && !lang.isBlank()) user.addProperty("lang", lang);
        return Response.json(new JsonObject());
    }

    private Response keyValue(Request r) {
        r.userId();
        seedKeyValues(r.server);
        JsonObject value = r.server.store.table("keyvalue").get(r.param("key"));
        if (value == null) throw new HttpError(404, "no such key");
        JsonObject o = new JsonObject();
        o.addProperty("key", r.param("key"));
        o.add("value", value);
        return Response.json(o);
    }

    // ---- settings ----

    /**
     * The user's settings values ({"_embedded": {"values": [{path, value}]}}), kept per user in the
     * table (settings: the app's; provisioner_settings: the provisioner's).
     */
    private Response settings(Request r, String table) {
        String uid = r.pathUser("userId");
        Map<String, JsonObject> t = r.server.store.table(table);
        JsonObject values = t.computeIfAbsent(uid, k -> defaultSettings(r.server, table));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, com.google.gson.JsonElement> e : values.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("path", e.getKey());
            item.add("value", e.getValue());
            list.add(item);
        }
        JsonObject embedded = new JsonObject();
        embedded.add("values", list);
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        return Response.json(o);
    }

    private static JsonObject defaultSettings(BackendServer s, String table) {
        JsonObject values = new JsonObject();
        if (table.equals("settings")) {
            JsonObject duplicates = new JsonObject();
            duplicates.addProperty("enabled", true);
            values.add("photos.duplicates", duplicates);
            JsonObject sharing = new JsonObject();
            sharing.addProperty("enabled", true);
            JsonArray types = new JsonArray();
            types.add("all");
            types.add("password");
            types.add("collaborators");
            sharing.add("access_types", types);
            values.add("user_sharing", sharing);
            JsonObject cloudImport = new JsonObject();
            cloudImport.addProperty("enable_dropbox", true);
            cloudImport.addProperty("enable_google_drive", true);
            values.add("user_cloud_import", cloudImport);
        } else {
            // the user has no paid plan: subscriptions are offered on login
            JsonObject subs = new JsonObject();
            subs.addProperty("enabled", true);
            subs.addProperty("display_frequency", "login");
            subs.addProperty("subscriptions_url", s.url("/subscriptions/"));
            subs.addProperty("auth_by_cookie", true);
            values.add("subscriptions.android_subscriptions", subs);
        }
        return values;
    }

    /** The subscriptions page (the app sends the session as cookie "token"): the user's plan, unpaid. */
    private Response subscriptionsPage(Request r) {
        String cookie = r.header("Cookie");
        String token = null;
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("token")) token = kv[1];
            }
        }
        if (token == null) token = r.token();
        String uid = r.server.store.userForToken(token);
        if (uid == null) throw new HttpError(401, "not authenticated");
        return page("Subscriptions", "<p>" + r.server.store.user(uid).get("login").getAsString()
                + ": free plan, no active subscription.</p>");
    }

    // ---- offers and update check (no auth) ----

    /** GET api/3/offers/?tenant_name=&lang= : the terms, privacy policy and FAQ pages. */
    private Response offers(Request r) {
        String lang = r.query("lang") == null ? "en" : r.query("lang");
        JsonArray offers = new JsonArray();
        for (String type : new String[]{"terms_and_conditions", "privacy_policy", "faq"}) {
            JsonObject links = new JsonObject();
            links.add("offer_view", href(r.server.url("/offers/" + type + "/?lang=" + URLEncoder.encode(lang, StandardCharsets.UTF_8))));
            JsonObject offer = new JsonObject();
            offer.addProperty("type", type);
            offer.add("_links", links);
            offers.add(offer);
        }
        JsonObject embedded = new JsonObject();
        embedded.add("offers", offers);
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        return Response.json(o);
    }

    private Response version(Request r) {
        String now = Instant.now().toString();
        JsonObject o = new JsonObject();
        o.addProperty("id", "android-client");
        o.addProperty("created", now);
        o.addProperty("updated", now);
        o.addProperty("type", "android-client");
        // by default the app's own version (1.0): neither the soft nor the hard update lock fires
        o.addProperty("current_version", r.server.store.currentVersion);
        o.addProperty("minimal_version", r.server.store.minimalVersion);
        o.addProperty("download_link", r.server.url("/soft/android-client/"));
        return Response.json(o);
    }

    // ---- push subscriptions ----

    /** PUT api/2/users/{uid}/push_subscriptions/{authToken}/ (form platform, push_token, link_with, ...). */
    private Response pushSubscribe(Request r) {
        String uid = r.pathUser("userId");
        JsonObject sub = new JsonObject();
        sub.addProperty("id", r.param("authToken"));
        sub.addProperty("user_id", uid);
        for (String field : new String[]{"platform", "push_token", "link_with", "localization", "device_description"}) {
            sub.addProperty(field, r.form(field));
        }
        r.server.store.table("push_subscriptions").put(r.param("authToken"), sub);
        return Response.json(sub);
    }

    private Response pushUnsubscribe(Request r) {
        r.pathUser("userId");
        if (r.server.store.remove("push_subscriptions", r.param("authToken")) == null) throw new HttpError(404, "no subscription");
        return Response.status(204);
    }

    // ---- feedback ----

    /** POST api/2/accounts/feedback/ (form email?, comment): stored; answers where to upload the logs. */
    private Response feedback(Request r) {
        String uid = r.userId();
        String comment = r.form("comment");
        if (comment == null || comment.isBlank()) throw new HttpError(400, "comment is required");
        JsonObject fb = new JsonObject();
        fb.addProperty("user_id", uid);
        fb.addProperty("email", r.form("email"));
        fb.addProperty("comment", comment);
        fb.addProperty("created", Instant.now().toString());
        r.server.store.insert("feedback", fb);
        JsonObject o = new JsonObject();
        o.addProperty("id", fb.get("id").getAsString());
        o.addProperty("url_upload_logs", r.server.url("/api/2/accounts/feedback/" + fb.get("id").getAsString() + "/logs"));
        return Response.json(o);
    }

    /** Multipart POST of the zipped logs (part "log") to url_upload_logs. */
    private Response feedbackLogs(Request r) {
        JsonObject fb = r.server.store.get("feedback", r.param("id"));
        if (fb == null) throw new HttpError(404, "no such feedback");
        for (Request.Part part : r.parts()) {
            if (!"log".equals(part.name)) continue;
            fb.addProperty("log_blob", r.server.store.putBlob(part.data));
            fb.addProperty("log_name", part.filename);
            fb.addProperty("log_size", part.data.length);
            return Response.json(new JsonObject());
        }
        throw new HttpError(400, "no log part");
    }

    // ---- helpers ----

    static JsonObject href(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("href", url);
        return o;
    }

    static Response page(String title, String body) {
        return Response.text(200, "text/html; charset=utf-8",
                "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }
}
