/*
 * Event holding one postal code. It has no static builder() factory, so callers create the nested
 * Builder directly.
 */
package com.obdaro.android.mln.application.location;

public class UpdateZipcodeEvent {

  private String mPostalCode;

  public String getPostalCode() {
    return mPostalCode;
  }

  public static class Builder {
    private String mPostalCode;

    public Builder postalCode(final String postalCode) {
      mPostalCode = postalCode;
      return this;
    }

    /**
     * The postal code stays null if postalCode was never called.
     */
    public UpdateZipcodeEvent build() {
      final UpdateZipcodeEvent overrideLocationEvent = new UpdateZipcodeEvent();
      overrideLocationEvent.mPostalCode = mPostalCode;
      return overrideLocationEvent;
    }
  }
}
