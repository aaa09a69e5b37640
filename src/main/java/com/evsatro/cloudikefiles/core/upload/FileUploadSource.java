/*
 * Same shape as the path-based source, but passes its files, destination, uploader and overwrite
 * mode to FileUploader.enqueueFilesFromUrisTask each time subscribe runs.
 */
package com.evsatro.cloudikefiles.core.upload;

import java.util.List;

import sd.v_2;
import sd.x_2;

public final class FileUploadSource implements x_2 {
  public final List files;
  public final FileUploader uploader;
  public final String destination;
  public final FileUploader.OverwriteMode overwriteMode;

  public FileUploadSource(FileUploader.OverwriteMode overwriteMode, FileUploader uploader, String destination, List files) {
    this.files = files;
    this.uploader = uploader;
    this.destination = destination;
    this.overwriteMode = overwriteMode;
  }

  /**
   * Construction does no work; the enqueue task starts here, once per subscribe call.
   */
  @Override public final void subscribe(v_2 subscription) {
    FileUploader.enqueueFilesFromUrisTask(files, uploader, destination, overwriteMode, subscription);
  }
}
