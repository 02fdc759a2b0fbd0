/*
 * Passes Otto bus events on to a delegate without keeping that delegate alive. Each @Subscribe
 * method resolves the weak reference and forwards the settings, location or weather event to the
 * matching process method. Once the delegate has been garbage-collected, events that reach this
 * watcher are dropped without any effect.
 */
package com.obdaro.android.mln.bus.services;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class ServiceBusWatcher {
    /**
     * Weak so that a watcher left registered on the bus does not prevent its delegate from being
     * garbage-collected.
     */
    private WeakReference<ServiceBusWatcherDelegate> wDelegate;
    public interface ServiceBusWatcherDelegate {
        public void processSettingsUpdatedEvent(SettingsUpdatedEvent event);
        public void processLocationUpdatedEvent(LocationUpdatedEvent event);
        public void processWeatherUpdatedEvent(WeatherUpdatedEvent event);
    }
    public ServiceBusWatcher(ServiceBusWatcherDelegate delegate) {
        wDelegate = new WeakReference<ServiceBusWatcherDelegate>(delegate);
    }

    @Subscribe
    public void onSettingsUpdated(SettingsUpdatedEvent event) {
        ServiceBusWatcherDelegate delegate = wDelegate.get();
        if(delegate != null) {
            delegate.processSettingsUpdatedEvent(event);
        }
    }

    @Subscribe
    public void onLocationUpdated(LocationUpdatedEvent event) {
        ServiceBusWatcherDelegate delegate = wDelegate.get();
        if(delegate != null) {
            delegate.processLocationUpdatedEvent(event);
        }
    }

    @Subscribe
    public void onWeatherUpdated(WeatherUpdatedEvent event) {
        ServiceBusWatcherDelegate delegate = wDelegate.get();
        if(delegate != null) {
            delegate.processWeatherUpdatedEvent(event);
        }
    }
}
