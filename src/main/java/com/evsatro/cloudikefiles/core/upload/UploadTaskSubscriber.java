/*
 * Packs three separate subscribe bodies into one class: cancelling file uploads, uploading one
 * uploader item, and deleting an album locally. kind picks the body, and target and argument must
 * have the types that body casts them to.
 */
package com.evsatro.cloudikefiles.core.upload;

import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem;
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.UploaderProxy;
import com.evsatro.cloudikephotos.features.albums.operations.internal.DeleteAlbumLocallyKt;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;

import java.util.List;

import sd.b_2;
import sd.d;

public final class UploadTaskSubscriber implements d {
  public final int kind;
  public final Object target;
  public final Object argument;

  /**
   * For kind 0 target is the file list and argument the FileUploader; for the other kinds target
   * is the proxy or repository.
   */
  public UploadTaskSubscriber(Object target, int kind, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  @Override public final void subscribe(b_2 emitter) {
    // kind selects which subscribe body runs with the stored target and argument
    switch (kind) {
      case 0:
        FileUploader.cancelFilesTask((List) target, (FileUploader) argument, emitter);
        return;
      case 1:
        UploaderProxy.uploadItemTask((UploaderProxy) target, (UploaderItem) argument, emitter);
        return;
      default:
        DeleteAlbumLocallyKt.deleteAlbumLocallyTask((AlbumsDatabaseRepository) target, (String) argument, emitter);
        return;
    }
  }
}
