/*
 * Holds what is known about a media file copied for a submission: its path on disk, whether it is
 * a photo or a video, its byte length, and a MIME type from the content resolver that may be
 * absent.
 */
package com.obdaro.android.mln.ugc;

import com.google.common.base.Optional;

import java.io.Serializable;

public class UGCAttachmentInfo implements Serializable {
  private String fileLocation;
  private Type fileType;
  private long fileSize;
  private Optional<String> mimeType;

  UGCAttachmentInfo(String fileLocation, Type fileType, long fileSize, Optional<String> mimeType) {
    this.fileLocation = fileLocation;
    this.fileType = fileType;
    this.fileSize = fileSize;
    this.mimeType = mimeType;
  }

  public Optional<String> getMimeType() {
    return mimeType;
  }

  public String getFileLocation() {
    return fileLocation;
  }

  public Type getFileType() {
    return fileType;
  }

  public long getFileSize() {
    return fileSize;
  }

  public static enum Type {
    PHOTO,
    VIDEO
  }
}
