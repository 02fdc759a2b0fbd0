/*
 * Event carrying a postal code and an override flag, with no setters on the event itself. Callers
 * fill both through the nested Builder. Each build call copies the builder's current values into a
 * fresh event, so one builder can produce several events.
 */
package com.obdaro.android.mln.application.location;

public class OverrideLocationEvent {

  private String mPostalCode;
  private boolean mOverride;

  public String getPostalCode() {
    return mPostalCode;
  }

  public boolean isOverriden() {
    return mOverride;
  }


  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String mPostalCode;
    private boolean mOverride;

    public Builder postalCode(final String postalCode) {
      mPostalCode = postalCode;
      return this;
    }

    /**
     * If this is never called, the override flag stays false, the default for a boolean field.
     */
    public Builder override(final boolean override) {
      mOverride = override;
      return this;
    }

    public OverrideLocationEvent build() {
      final OverrideLocationEvent overrideLocationEvent = new OverrideLocationEvent();
      overrideLocationEvent.mPostalCode = mPostalCode;
      overrideLocationEvent.mOverride = mOverride;
      return overrideLocationEvent;
    }
  }
}
