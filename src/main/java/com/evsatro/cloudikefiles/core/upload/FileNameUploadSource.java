/*
 * Holds a file list, a file name, an uploader and an overwrite mode, and on each subscribe call
 * hands all four, plus the caller's subscription, to FileUploader.enqueueFilesFromPathsTask.
 */
package com.evsatro.cloudikefiles.core.upload;

import java.util.List;

import sd.v_2;
import sd.x_2;

public final class FileNameUploadSource implements x_2 {
  public final FileUploader.OverwriteMode overwriteMode;
  public final String fileName;
  public final FileUploader uploader;
  public final List files;

  public FileNameUploadSource(
      FileUploader.OverwriteMode overwriteMode, FileUploader uploader, String fileName, List files
  ) {
    this.files = files;
    this.fileName = fileName;
    this.overwriteMode = overwriteMode;
    this.uploader = uploader;
  }

  /**
   * The static task takes its arguments in a different order from the constructor, so it is easy
   * to swap them when editing.
   */
  @Override public final void subscribe(v_2 subscription) {
    List files2 = files;
    String str = fileName;
    FileUploader.enqueueFilesFromPathsTask(files2, uploader, str, overwriteMode, subscription);
  }
}
