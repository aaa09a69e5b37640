/*
 * Serves as either a sort function over queue items or a Realm transaction, so arg is cast per use
 * and its type must match the role the caller picks.
 */
package com.evsatro.cloudikefiles.core.upload;

import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser;

import io.reactivex.functions.Function;
import io.realm.Realm;

import java.util.List;

import functions.a_2;

public final class UploadCacheCallback implements Realm.Transaction, Function {
  public final Object arg;
  public final int i;

  /**
   * arg must be a FileTreeBrowser.Sort here, or the cast throws ClassCastException.
   */
  @Override public final Object apply(Object obj) {
    return FileUploader.sortQueueItems((FileTreeBrowser.Sort) arg, (List) obj);
  }

  @Override public final void execute(Realm realm) {
    // Case 0 needs arg to be an UploadCacheStreamer; any other i casts it to a_2.
    switch (this.i) {
      case 0:
        UploadCacheStreamer$start$1$1.resumeCachingModels((UploadCacheStreamer) arg, realm);
        break;
      default:
        InternalUploader.deleteCachedFileAction((a_2) arg, realm);
        break;
    }
  }

  public UploadCacheCallback(Object obj, int i) {
    this.i = i;
    this.arg = obj;
  }
}
