/*
 * Collects a text log of ad clicks, impressions, backfill outcomes and session changes, recorded
 * only while the app is in test mode. Each log method builds a pipe-separated line and appends it,
 * with its creation time, to one shared static list. getSendableString joins that list for the
 * metrics email built in DebugActivity, and reset empties it.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;

import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MetricsDebug {

    /**
     * Lives for the whole process and grows until reset is called in test mode.
     */
    private static final List<DebugMetricEntry> entries = new ArrayList<>();

    /**
     * One entry per line, each in DebugMetricEntry's toString form; an empty list gives a
     * placeholder text instead of an empty string.
     */
    public static String getSendableString() {
        return entries.isEmpty() ? "<No entries>" : Joiner.on("\n").join(entries);
    }

    /**
     * Records the network, the clicked status, ad type, category, subcategory, campaign id and
     * call to action, in that order, separated by the pipe character.
     */
    public static void logAdagogoClick(Context contextIn, AdagogoAd ad, AdagogoCallToActionType callToAction) {
        if (MobileLocalNews.isInTestMode()) {
            DebugMetricEntry metricEntry;
            if (ad != null) {
                metricEntry = new DebugMetricEntry(
                        AdNetworkType.ADAGOGO + "|" +
                                MLNMetricServiceUtils.AdMetricStatus.STATUS_CLICKED + "|" +
                                ad.getType().toString() + "|" +
                                "cat=" + ad.getCatId() + "|" +
                                "subcat=" + ad.getSubcatId() + "|" +
                                "campaign=" + ad.getId() + "|" +
                                "cta=" + callToAction.toString()
                );
            } else {
                // With no ad, only the network, the clicked status and a marker text are kept.
                metricEntry = new DebugMetricEntry(
                        AdNetworkType.ADAGOGO + "|" +
                                MLNMetricServiceUtils.AdMetricStatus.STATUS_CLICKED + "|" +
                                "AD WAS NULL!"
                );
            }
            entries.add(metricEntry);
        }
    }

    public static void logAdagogoImpression(Context contextIn, AdagogoAd ad) {
        if (MobileLocalNews.isInTestMode()) {
            DebugMetricEntry metricEntry;
            if (ad != null) {
                // Same layout as a click, but with the literal IMPRESSION status and no call to
                // action.
                metricEntry = new DebugMetricEntry(
                        AdNetworkType.ADAGOGO + "|" +
                                "IMPRESSION" + "|" +
                                ad.getType().toString() + "|" +
                                "cat=" + ad.getCatId() + "|" +
                                "subcat=" + ad.getSubcatId() + "|" +
                                "campaign=" + ad.getId()
                );
            } else {
                metricEntry = new DebugMetricEntry(
                        AdNetworkType.ADAGOGO + "|" +
                                MLNMetricServiceUtils.AdMetricStatus.STATUS_CLICKED + "|" +
                                "AD WAS NULL!"
                );
            }
            entries.add(metricEntry);
        }
    }

    /**
     * Backfill lines hold the given network, a status, the placement type and the category and
     * subcategory ids; the click, failure and success methods differ only in the status.
     */
    public static void logBackfillClick(Context context, AdNetworkType adNetwork, AdagogoAdType location, String categoryId, String subcategoryId) {
        if (MobileLocalNews.isInTestMode()) {
            DebugMetricEntry metricEntry = new DebugMetricEntry(
                    adNetwork.toString() + "|" +
                            MLNMetricServiceUtils.AdMetricStatus.STATUS_CLICKED + "|" +
                            location.toString() + "|" +
                            "cat=" + categoryId + "|" +
                            "subcat=" + subcategoryId
            );
            entries.add(metricEntry);
        }
    }

    public static void logBackfillFailure(Context context, AdNetworkType adNetwork, AdagogoAdType location, String categoryId, String subcategoryId) {
        if (MobileLocalNews.isInTestMode()) {
            DebugMetricEntry metricEntry = new DebugMetricEntry(
                    adNetwork.toString() + "|" +
                            MLNMetricServiceUtils.AdMetricStatus.STATUS_FAILED + "|" +
                            location.toString() + "|" +

                            "cat=" + categoryId + "|" +
                            "subcat=" + subcategoryId
            );
            entries.add(metricEntry);
        }
    }

    public static void logBackfillSuccess(Context context, AdNetworkType adNetwork, AdagogoAdType location, String categoryId, String subcategoryId) {
        if (MobileLocalNews.isInTestMode()) {
            DebugMetricEntry metricEntry = new DebugMetricEntry(
                    adNetwork.toString() + "|" +
                            MLNMetricServiceUtils.AdMetricStatus.STATUS_SUCCESS + "|" +
                            location.toString() + "|" +
                            "cat=" + categoryId + "|" +
                            "subcat=" + subcategoryId
            );
            entries.add(metricEntry);
        }
    }

    public static void logSessionGeneric(MLNSession active) {
        if (MobileLocalNews.isInTestMode()) {

            String oldRunId;
            // Either a missing session or a session without a previous one shows the old id as
            // <null>.
            if (active == null || active.getLastSession() == null) {
                oldRunId = "<null>";
            } else {
                oldRunId = active.getLastSession().getSessionId();
            }

            String currentRunId = (active == null) ? "<null>" : active.getSessionId();

            // The line reads RN|old followed by the previous id, an arrow and the current id.
            DebugMetricEntry metricEntry = new DebugMetricEntry(
                    "RN|" + "old " + oldRunId + "--> new " + currentRunId
            );
            entries.add(metricEntry);
        }
    }

    /**
     * Outside test mode the list is left as it is.
     */
    public static void reset() {
        if (MobileLocalNews.isInTestMode()) {
            entries.clear();
        }
    }

    private static class DebugMetricEntry {

        /**
         * Set when the entry is constructed, which is when the event is logged.
         */
        DateTime time = new DateTime();
        String entry = null;

        public DebugMetricEntry(String metricDebugEntry) {
            entry = metricDebugEntry;
        }

        @Override
        public String toString() {
            // This text, with its time and entry fields, is what getSendableString puts on each
            // line.
            return Objects.toStringHelper(this)
                    .add("time", time)
                    .add("entry", entry)
                    .toString();
        }
    }
}
