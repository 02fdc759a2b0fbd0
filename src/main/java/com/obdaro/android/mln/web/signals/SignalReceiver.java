/*
 * Receives each recognised signal kind: app events, page ready, navigation and open requests.
 */
package com.obdaro.android.mln.web.signals;

public interface SignalReceiver {
    public void onAppEvent(final AppEventSignal e);
    public void onReady();
    public void onNavigationSignal(final NavigationSignal s);
    public void onOpenSignal(final OpenSignal s);
}
