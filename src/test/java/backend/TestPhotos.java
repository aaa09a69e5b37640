package backend;

/** Test helper: stores a photo on the backend stand-in as an upload would. */
public final class TestPhotos {
  private TestPhotos() {}

  /** Returns the new item's id. */
  public static String add(BackendServer server, String owner, byte[] data, String fileName) throws Exception {
    return PhotosApi.createItem(server.store, owner, data, fileName, null, null).get("id").getAsString();
  }
}
