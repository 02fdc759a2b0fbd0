/*
 * Acts as a shared placeholder session: one privately constructed instance whose setters and close
 * do nothing and whose getters return fixed values.
 */
package com.obdaro.android.mln.session;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class InvalidSessionInfo extends SessionInfo {
  private static final String INVALID_SESSION_ID = "InvalidSessionId";
  private static final InvalidSessionInfo instance = new InvalidSessionInfo();

  public static InvalidSessionInfo getInstance() {
    return instance;
  }

  private InvalidSessionInfo() { }

  @Override
  void setEndDate(LocalDateTime end) { }

  @Override
  void setLastSession(SessionInfo lastSession) { }

  @Override
  void close() { }

  @Override
  public SessionInfo getLastSession() {
    // Returns itself, so following the last-session chain from here stays on this object instead
    // of reaching null.
    return this;
  }

  @Override
  public String getSessionId() {
    return INVALID_SESSION_ID;
  }

  @Override
  void setLatitude(double latitude) { }

  @Override
  public double getLatitude() {
    // -999 lies outside the valid latitude range of -90 to 90, as it does for longitude, so it
    // cannot be mistaken for a real position.
    return -999;
  }

  @Override
  void setLongitude(double longitude) { }

  @Override
  public double getLongitude() {
    return -999;
  }

  @Override
  public boolean isClosed() {
    return true;
  }

  @Override
  public LocalDateTime getStartDate() {
    return new LocalDateTime(0l, DateTimeZone.UTC);
  }

  @Override
  public LocalDateTime getEndDate() {
    return new LocalDateTime(0l, DateTimeZone.UTC);
  }

  @Override
  public Duration getDuration() {
    return Duration.millis(0);
  }
}
