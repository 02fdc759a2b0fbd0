/*
 * Turns signal URLs into callbacks on a weakly held SignalReceiver. processUrlLoad parses the URL
 * into a PreSignal and, if it is a recognised signal, picks one of three send methods by its
 * action path. Each send method builds a typed signal and calls the receiver only when that parse
 * succeeds. Any of the three known paths returns HANDLED even when the typed parse fails and
 * nothing is delivered. Unknown actions, missing actions, non-signal URLs and a collected receiver
 * all return CONTINUE.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.util.Log;
import android.webkit.WebView;

import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.PageReadySignal;
import com.obdaro.android.mln.web.signals.PreSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

public class MLNSignalExtension implements WebViewExtension {
    private static final String TAG = MLNSignalExtension.class.getSimpleName();
    /**
     * Weak, so a receiver that has gone away is skipped rather than kept alive by the WebView
     * client.
     */
    private WeakReference<SignalReceiver> wReceiver;
    /**
     * Compared with equals against the parsed action, so matching is exact and case-sensitive:
     * "/Open" would fall through to the unknown branch.
     */
    public static final String OPEN_PATH = "/open";
    public static final String NAVIGATION_PATH = "/nav";
    public static final String EVENT_PATH = "/event";

    public MLNSignalExtension(SignalReceiver receiver){
        wReceiver = new WeakReference<SignalReceiver>(null);
        wReceiver = new WeakReference<SignalReceiver>(receiver);
    }

    @Nonnull
    @Override
    public ProcessingStatus processUrlLoad(WebView page, String url) {
        ProcessingStatus status = ProcessingStatus.CONTINUE;
        SignalReceiver receiver = wReceiver.get();

        // With no live receiver the URL is not even parsed and stays CONTINUE, so it passes on
        // down the chain.
        if (receiver != null) {
            PreSignal signal = PreSignal.create(url);
            if (signal.isMLNSignal()) {
                Optional<String> actionOpt = signal.getAction();
                if (actionOpt.isPresent()) {
                    String action = actionOpt.get();
                    if (OPEN_PATH.equals(action)) {
                        // Status is set before sending, so the URL counts as consumed whether or
                        // not OpenSignal parsing succeeds.
                        status = ProcessingStatus.HANDLED;
                        sendOpenSignal(signal, receiver);
                    } else if (NAVIGATION_PATH.equals(action)) {
                        status = ProcessingStatus.HANDLED;
                        sendNavigationSignal(signal, receiver);
                    } else if (EVENT_PATH.equals(action)) {
                        status = ProcessingStatus.HANDLED;
                        sendEventSignal(signal, receiver);
                    } else {
                        // Left as CONTINUE, so another extension or the default can still handle
                        // this URL.
                        Log.d(TAG, "Unknown mln signal: " + signal.getAction());
                    }
                } else {
                    Log.d(TAG, "Unknown signal without action");
                }
            }
        }
        return status;
    }

    /**
     * Tries AppEventSignal first and PageReadySignal only if that yields nothing; if neither
     * parses, the receiver is not called.
     */
    public void sendEventSignal(PreSignal signal, SignalReceiver receiver) {
        Optional<AppEventSignal> appEventSignal = AppEventSignal.create(signal);
        if (appEventSignal.isPresent()) {
            receiver.onAppEvent(appEventSignal.get());
        } else {
            Optional<PageReadySignal> pageReadySignal = PageReadySignal.create(signal);
            if (pageReadySignal.isPresent()) {
                receiver.onReady();
            }
        }
    }

    /**
     * An absent NavigationSignal is dropped without logging.
     */
    public void sendNavigationSignal(PreSignal signal, SignalReceiver receiver) {
        Optional<NavigationSignal> naviSignal = NavigationSignal.create(signal);
        if (naviSignal.isPresent()) {
            receiver.onNavigationSignal(naviSignal.get());
        }
    }

    public void sendOpenSignal(PreSignal signal, SignalReceiver receiver) {
        Optional<OpenSignal> openSignal = OpenSignal.create(signal);
        if (openSignal.isPresent()) {
            receiver.onOpenSignal(openSignal.get());
        }
    }
}
