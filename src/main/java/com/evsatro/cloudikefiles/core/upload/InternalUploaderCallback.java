/*
 * Wraps one of three InternalUploader actions as a Realm transaction, chosen by an index fixed at
 * construction.
 */
package com.evsatro.cloudikefiles.core.upload;

import io.realm.Realm;

public final class InternalUploaderCallback implements Realm.Transaction {
  public final InternalUploader uploader;
  public final int index;

  public InternalUploaderCallback(InternalUploader uploader, int index) {
    this.index = index;
    this.uploader = uploader;
  }

  @Override public final void execute(Realm realm) {
    // Index 0 uploads files, 1 resets items, and any other value, including negatives, updates the
    // start status.
    switch (index) {
      case 0:
        InternalUploader.uploadFilesAction(uploader, realm);
        break;
      case 1:
        InternalUploader.resetItemsAction(uploader, realm);
        break;
      default:
        InternalUploader.updateUploadingFileStatusStartAction(uploader, realm);
    }
  }
}
