/*
 * Wraps one loading Step, set through a builder, as an event object; SETTINGS_FINISHED is the only
 * step.
 */
package com.obdaro.android.mln.services.warden;

public class LoadingLifecycleEvent {
  private Step mStep;

  public Step getStep() {
    return mStep;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private Step mStep;

    public Builder step(Step step) {
      mStep = step;
      return this;
    }

    /**
     * Each call returns a new event; a step never set stays null.
     */
    public LoadingLifecycleEvent build() {
      LoadingLifecycleEvent loadingLifecycleEvent = new LoadingLifecycleEvent();
      loadingLifecycleEvent.mStep = mStep;
      return loadingLifecycleEvent;
    }
  }

  public static enum Step {
    SETTINGS_FINISHED
  }
}
