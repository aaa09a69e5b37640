package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Test helper: an operation of an album that is still running on the backend stand-in. */
public final class TestAlbums {
  private TestAlbums() {}

  /** Stores a running operation of the album, dated after any the test makes, and returns it. */
  public static JsonObject runningOperation(BackendServer server, String owner, String albumId) {
    JsonObject op = PhotosApi.saveOperation(server.store, owner, "album:" + albumId, "add_items", new JsonArray(), null);
    op.addProperty("created", Long.MAX_VALUE / 2);
    op.addProperty("state", "new");
    return op;
  }

  public static void finish(JsonObject operation) {
    operation.addProperty("state", "done");
  }
}
