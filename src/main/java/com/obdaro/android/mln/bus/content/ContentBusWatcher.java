/*
 * Subscribes to three bus event types and passes each one to a weakly held delegate. Because the
 * watcher never holds the delegate strongly, registering it on the bus does not keep the delegate
 * alive. Each handler fetches the delegate afresh and drops the event once it has been collected.
 */
package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class ContentBusWatcher {
    /**
     * Something else must keep the delegate strongly reachable, or events stop arriving silently.
     */
    private WeakReference<ContentBusWatcherDelegate> wDelegate;

    public ContentBusWatcher(ContentBusWatcherDelegate delegate) {
        wDelegate = new WeakReference<>(delegate);
    }

    /**
     * Otto routes a posted event to this method by its parameter type.
     */
    @Subscribe
    public void onNavigationUpdated(NavigationUpdateEvent navigationUpdateEvent) {
        ContentBusWatcherDelegate deleate = wDelegate.get();

        if (deleate != null) {
            deleate.processNavigationUpdateEvent(navigationUpdateEvent);
        }
    }

    @Subscribe
    public void onSubcategoryUpdated(SubcategoryUpdateEvent subcategoryUpdateEvent) {
        ContentBusWatcherDelegate deleate = wDelegate.get();

        if (deleate != null) {
            deleate.processSubcategoryUpdateEvent(subcategoryUpdateEvent);
        }
    }

    @Subscribe
    public void onSubcategoryVisible(SubcategoryVisibleEvent subcategoryVisibleEvent) {
        ContentBusWatcherDelegate deleate = wDelegate.get();

        if (deleate != null) {
            deleate.processSubcategoryVisibleEvent(subcategoryVisibleEvent);
        }
    }

    /**
     * NotifyingContentContainer implements this; its subcategory handler throws if navigation has
     * not been set yet.
     */
    public interface ContentBusWatcherDelegate {
        public void processNavigationUpdateEvent(NavigationUpdateEvent navigationUpdateEvent);

        public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent subcategoryUpdateEvent);

        public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent subcategoryVisibleEvent);
    }
}
