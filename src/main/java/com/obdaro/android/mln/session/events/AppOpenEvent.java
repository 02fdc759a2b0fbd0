/*
 * Analytics event for how the app was opened, filed under category "App Open" with no numeric
 * value. The class is abstract, so each static factory builds an anonymous subclass that supplies
 * the action and label. The three sources are a push notification, labelled with the push title;
 * the launcher into a root category, labelled "Root Category: " plus its name; and the launcher
 * into the front page.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

public abstract class AppOpenEvent
        extends BaseEvent
        implements RecordableEvent {

    public AppOpenEvent(final long timestamp) {
        super(timestamp);
    }

    @Override
    public String getEventCategory() {
        return "App Open";
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .toString();
    }

    public static AppOpenEvent fromPush(long timestamp, String pushTitle){
        // Copied into a final local because an anonymous class can only capture final locals
        // before Java 8.
        final String pushTitle2 = pushTitle;
        return new AppOpenEvent(timestamp){
            @Override public String getEventAction() {return "Push";}

            @Override public String getEventLabel() { return pushTitle2;}
        };
    }

    public static AppOpenEvent fromLauncherToCategory(final long timestamp,
                                                      final String categoryName) {
        return new AppOpenEvent(timestamp){
            @Override public String getEventAction() {return "Launcher";}

            @Override public String getEventLabel() {return "Root Category: " + categoryName;}
        };
    }

    public static AppOpenEvent fromLauncherToFrontPage(final long timestamp) {
        return new AppOpenEvent(timestamp){
            @Override public String getEventAction() {return "Launcher";}

            @Override public String getEventLabel() {return "Front Page";}
        };
    }
}
