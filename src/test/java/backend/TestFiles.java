package backend;

/** Test helper: writes a file on the backend stand-in as another device of the user would. */
public final class TestFiles {
  private TestFiles() {}

  public static void write(BackendServer server, String owner, String path, byte[] data) throws Exception {
    long now = server.store.now();
    FilesApi.writeFile(server.store, owner, FilesApi.tree(server.store, owner), path, data, now, now);
  }
}
