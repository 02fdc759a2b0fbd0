/*
 * Describes one lifecycle change of a named activity as a value built through a builder; there are
 * only getters, so the fields stay fixed once built.
 */
package com.obdaro.android.mln.session;

public class ActivityEvent {
  private String activityName;
  private Action action;

  public String getActivityName() {
    return activityName;
  }

  public Action getAction() {
    return action;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String activityName;
    private Action action;

    public Builder activityName(String activityName) {
      this.activityName = activityName;
      return this;
    }

    public Builder action(Action action) {
      this.action = action;
      return this;
    }

    /**
     * Copies the builder's current fields into a new event, so later builder changes leave it
     * alone; unset fields stay null.
     */
    public ActivityEvent build() {
      ActivityEvent activityEvent = new ActivityEvent();
      activityEvent.activityName = activityName;
      activityEvent.action = action;
      return activityEvent;
    }
  }

  public static enum Action {
    CREATED,
    RESUMED,
    PAUSED,
    DESTROYED,
    STARTED,
    STOPPED
  }
}
