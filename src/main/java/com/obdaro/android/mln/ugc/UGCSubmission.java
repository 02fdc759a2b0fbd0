/*
 * Bundles what a user submits: a title, an email, a story and an optional attachment, with a null
 * attachment stored as an absent Optional.
 */
package com.obdaro.android.mln.ugc;

import com.google.common.base.Optional;

public class UGCSubmission {
  private Optional<UGCAttachmentInfo> attachmentInfo;
  private String title;
  private String email;
  private String story;


  public UGCSubmission(String title, String email, String story, UGCAttachmentInfo attachment) {
    attachmentInfo = Optional.fromNullable(attachment);
    this.title = title;
    this.email = email;
    this.story = story;
  }

  public Optional<UGCAttachmentInfo> getAttachmentInfo() {
    return attachmentInfo;
  }

  public String getTitle() {
    return title;
  }

  public String getEmail() {
    return email;
  }

  public String getStory() {
    return story;
  }
}
