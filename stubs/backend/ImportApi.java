// Backend stand-in (see BackendServer): import from other clouds. Linked accounts (google, dropbox)
// with an authorize page that sends the browser on to redirect_uri with a code and the state, the
// link made from that code, and import tasks into the user's files. The other clouds are not
// reachable from here, so a linked account holds no files: an import task makes its destination
// folder and is done with nothing imported.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer.HttpError;
import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class ImportApi implements BackendServer.Api {

    static final String ACCOUNTS = "linked_accounts";
    static final String CODES = "import_codes";
    static final String TASKS = "import_tasks";
    static final String L = "/api/3/users/{userId}/linked_accounts";

    @Override
    public void register(BackendServer s) {
        s.route("GET", L + "/{provider}", this::accounts);
        s.route("POST", L + "/{provider}", this::link);
        s.route("DELETE", L + "/all/{accountId}", this::unlink);
        s.route("GET", "/import/{provider}/authorize", this::authorize);
        s.route("GET", "/import/{provider}/callback", r -> AccountApi.page("Linked", "<p>Account linked.</p>"));
        s.route("POST", "/api/3/users/{userId}/fs/import_tasks", this::createTask);
        s.route("GET", "/api/3/users/{userId}/fs/import_tasks", this::tasks);
        s.route("PUT", "/api/3/users/{userId}/fs/import_tasks/{taskId}", this::cancelTask);
    }

    private static String provider(Request r) {
        String p = r.param("provider");
        if (!p.equals("google") && !p.equals("dropbox")) throw new HttpError(404, "unknown provider");
        return p;
    }

    private static JsonObject accountDto(JsonObject a) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"created", "updated", "type", "external_account_id", "name", "id"}) o.add(k, a.get(k));
        return o;
    }

    /** GET linked_accounts/{provider}: the user's accounts there and where to authorize a new one. */
    private Response accounts(Request r) {
        String uid = r.pathUser("userId");
        String provider = provider(r);
        JsonArray list = new JsonArray();
        for (JsonObject a : r.server.store.list(ACCOUNTS)) {
            if (a.get("user").getAsString().equals(uid) && a.get("type").getAsString().equals(provider)) list.add(accountDto(a));
        }
        String state = r.server.store.newToken();
        String redirect = r.server.url("/import/" + provider + "/callback");
        JsonObject authorize = AccountApi.href(r.server.url("/import/" + provider + "/authorize?redirect_uri="
                + URLEncoder.encode(redirect, StandardCharsets.UTF_8) + "&state=" + state));
        JsonObject links = new JsonObject();
        links.add("authorize_url", authorize);
        JsonObject embedded = new JsonObject();
        embedded.add("linked_accounts", list);
        JsonObject o = new JsonObject();
        o.add("_links", links);
        o.add("_embedded", embedded);
        return Response.json(o);
    }

    /** The other cloud's sign-in page: signs in "login" (else a default account) and sends the browser on with a code. */
    private Response authorize(Request r) {
        String provider = provider(r);
        String redirect = r.query("redirect_uri"), state = r.query("state");
        if (redirect == null || state == null) throw new HttpError(400, "redirect_uri and state are required");
        String login = r.query("login") == null ? "user@" + provider + ".example" : r.query("login");
        String code = r.server.store.newToken();
        JsonObject c = new JsonObject();
        c.addProperty("provider", provider);
        c.addProperty("login", login);
        c.addProperty("state", state);
        r.server.store.table(CODES).put(code, c);
        String target = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
        return Response.redirect(target);
    }

    /**
     * POST linked_accounts/{provider}?code&state: links the account the code stands for (a code from
     * the authorize page, or one the app got from the provider's own sign-in).
     */
    private Response link(Request r) {
        String uid = r.pathUser("userId");
        String provider = provider(r);
        String code = r.form("code"), state = r.form("state");
        if (code == null || code.isBlank() || state == null) throw new HttpError(400, "code and state are required");
        JsonObject c = r.server.store.table(CODES).remove(code);
        if (c != null && (!c.get("provider").getAsString().equals(provider) || !c.get("state").getAsString().equals(state))) {
            throw new HttpError(400, "the code does not match");
        }
        String login = c != null ? c.get("login").getAsString() : provider + "-" + Integer.toHexString(code.hashCode());
        for (JsonObject a : r.server.store.list(ACCOUNTS)) {
            if (a.get("user").getAsString().equals(uid) && a.get("type").getAsString().equals(provider)
                    && a.get("external_account_id").getAsString().equals(login)) return Response.json(accountDto(a));
        }
        String now = Instant.now().toString();
        JsonObject a = new JsonObject();
        a.addProperty("user", uid);
        a.addProperty("created", now);
        a.addProperty("updated", now);
        a.addProperty("type", provider);
        a.addProperty("external_account_id", login);
        a.addProperty("name", login);
        r.server.store.insert(ACCOUNTS, a);
        return Response.json(201, accountDto(a));
    }

    private JsonObject account(Request r, String id) {
        JsonObject a = r.server.store.get(ACCOUNTS, id);
        if (a == null || !a.get("user").getAsString().equals(r.pathUser("userId"))) throw new HttpError(404, "no such linked account");
        return a;
    }

    private Response unlink(Request r) {
        JsonObject a = account(r, r.param("accountId"));
        r.server.store.remove(ACCOUNTS, a.get("id").getAsString());
        JsonObject o = new JsonObject();
        o.addProperty("code", "deleted");
        o.addProperty("description", "The linked account was removed.");
        return Response.json(o);
    }

    // ---- import tasks ----

    /** POST fs/import_tasks?account_id: imports the account's files into "/<provider> import" (done at once). */
    private Response createTask(Request r) {
        String uid = r.pathUser("userId");
        JsonObject a = account(r, r.form("account_id"));
        Store store = r.server.store;
        String dest = "/" + (a.get("type").getAsString().equals("google") ? "Google Drive" : "Dropbox") + " import";
        Map<String, JsonObject> tree = FilesApi.tree(store, uid);
        synchronized (tree) {
            JsonObject existing = tree.get(dest);
            if (existing == null || existing.get("deleted").getAsBoolean()) {
                long now = System.currentTimeMillis();
                JsonObject folder = new JsonObject();
                folder.addProperty("path", dest);
                folder.addProperty("folder", true);
                folder.addProperty("created", now);
                folder.addProperty("modified", now);
                folder.addProperty("version", store.now());
                folder.addProperty("deleted", false);
                tree.put(dest, folder);
            }
        }
        String now = Instant.now().toString();
        JsonObject t = new JsonObject();
        t.addProperty("user", uid);
        t.addProperty("created", now);
        t.addProperty("updated", now);
        t.add("account_id", a.get("id"));
        t.add("source_path", com.google.gson.JsonNull.INSTANCE);
        t.addProperty("destination_path", dest);
        t.addProperty("state", "done");
        JsonObject result = new JsonObject();
        result.addProperty("status", 200);
        result.addProperty("code", "ok");
        t.add("result", result);
        t.addProperty("items_count", 0);
        t.addProperty("items_imported", 0);
        t.addProperty("progress", 100);
        store.insert(TASKS, t);
        return Response.json(201, taskDto(t));
    }

    private static JsonObject taskDto(JsonObject t) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"created", "updated", "account_id", "source_path", "destination_path", "state", "result",
                "items_count", "items_imported", "progress"}) o.add(k, t.get(k));
        o.add("id", t.get("id"));
        return o;
    }

    private Response tasks(Request r) {
        String uid = r.pathUser("userId");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject t : r.server.store.list(TASKS)) if (t.get("user").getAsString().equals(uid)) mine.add(t);
        JsonArray list = new JsonArray();
        for (JsonObject t : mine) list.add(taskDto(t));
        JsonObject embedded = new JsonObject();
        embedded.add("import_tasks", list);
        JsonObject o = new JsonObject();
        o.add("_embedded", embedded);
        return Response.json(o);
    }

    /** PUT fs/import_tasks/{id} (form cancelled=true): cancels a task that has not finished. */
    private Response cancelTask(Request r) {
        String uid = r.pathUser("userId");
        JsonObject t = r.server.store.get(TASKS, r.param("taskId"));
        if (t == null || !t.get("user").getAsString().equals(uid)) throw new HttpError(404, "no such task");
        if ("true".equals(r.form("cancelled")) && !t.get("state").getAsString().equals("done")) {
            t.addProperty("state", "cancelled");
            t.addProperty("updated", Instant.now().toString());
        }
        return Response.json(taskDto(t));
    }
}
