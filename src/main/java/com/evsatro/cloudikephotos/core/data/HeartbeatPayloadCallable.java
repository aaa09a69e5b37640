/*
 * Callable whose call() branches on kind. Kind 0 passes target to PhotoDatabase.invokeBlock. Any
 * other kind treats target as a heartbeat controller and turns its stored results into one
 * compressed string. The JSON it builds holds a "heartbeats" array of {agent, dates} objects and
 * "version" "2". The whole read-and-encode step runs while holding the controller's monitor.
 */
package com.evsatro.cloudikephotos.core.data;

import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tc.g_2;
import tc.h_2;

public final class HeartbeatPayloadCallable implements Callable {
    /**
     * Only 0 selects the first branch; every other value takes the heartbeat branch, so target
     * must be of the type that branch casts to or call() throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public HeartbeatPayloadCallable(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (this.kind) {
            case 0:
                return PhotoDatabase.invokeBlock((jf.a_2) this.target);
            default:
                com.google.firebase.heartbeatinfo.a_2 controller = (com.google.firebase.heartbeatinfo.a_2) this.target;
                // Reading the results and calling b() on the storage happen under the controller's
                // lock, so other code synchronizing on the same controller sees them as one step.
                synchronized (controller) {
                    g_2 storage = controller.a.get();
                    ArrayList results = storage.c();
                    storage.b();
                    JSONArray heartbeats = new JSONArray();
                    for (int i = 0; i < results.size(); i++) {
                        h_2 result = (h_2) results.get(i);
                        JSONObject entry = new JSONObject();
                        entry.put("agent", result.b());
                        entry.put("dates", new JSONArray(result.a()));
                        heartbeats.put(entry);
                    }
                    JSONObject payload = new JSONObject();
                    payload.put("heartbeats", heartbeats);
                    payload.put("version", "2");
                    // Gzip-compressed JSON, encoded as URL-safe Base64 without padding or line wrapping (flags 11).
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Resources close in reverse order: the gzip stream closes first and writes
                    // its trailer into the Base64 stream, which then flushes its last bytes.
                    // Reading the buffer only after the block therefore yields the complete
                    // encoding.
                    try (Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11);
                         OutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream)) {
                        gZIPOutputStream.write(payload.toString().getBytes("UTF-8"));
                    }
                    // Base64 output is plain ASCII, so decoding it as UTF-8 gives the same
                    // characters.
                    return byteArrayOutputStream.toString("UTF-8");
                }
        }
    }
}
