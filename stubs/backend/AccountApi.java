// Backend stand-in (see BackendServer): the endpoints of the start and the account jobs.
package backend;

import com.google.gson.JsonObject;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class AccountApi implements BackendServer.Api {

    @Override
    public void register(BackendServer s) {
        s.route("GET", "/api/2", this::root);
    }

    /** GET api/2: links to the other services. */
    private Response root(Request r) {
        JsonObject links = new JsonObject();
        links.add("provisioner", href(r.server.url("/provisioning-api/0")));
        links.add("clp_otp_tokens", href(r.server.url("/api/2/clp_otp_tokens")));
        JsonObject o = new JsonObject();
        o.add("_links", links);
        return Response.json(o);
    }

    static JsonObject href(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("href", url);
        return o;
    }
}
