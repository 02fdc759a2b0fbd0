/*
 * A FrameLayout that rotates banner ads chosen by an AdapterMediationSelector. initialize() builds
 * the adapter list and the selector, and start() schedules an update on a one-thread scheduled
 * executor. executeUpdate() runs the selector on that same executor. On a selection it posts to
 * the main-thread Handler, where showAdapter swaps in the ad view and schedules the next update
 * after the adapter's display interval; with no selection or on failure it retries after 25
 * seconds. While the view is not visible, an update only marks a pending refresh, which fires when
 * the view becomes visible again; detaching shuts both executors down, and after that
 * scheduleUpdate schedules nothing.
 */
package com.obdaro.android.mediation.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mediation.mediators.Mediator;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.selector.AdapterMediationSelector;
import com.obdaro.android.mediation.selector.SelectionResult;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediatedBannerView extends FrameLayout {
    final public static String TAG = MediatedBannerView.class.getSimpleName();
    /**
     * Density-independent banner size, scaled to pixels in switchChild; at density 2.0 it becomes
     * 640 by 100 pixels.
     */
    private static final int WIDTH_PIXELS = 320, HEIGHT_PIXELS = 50;
    /**
     * Held weakly so the view does not keep the advisor alive; once it is collected, updates reuse
     * the advice the selector already has.
     */
    private WeakReference<AdAdvisor> mAdvisor = null;
    private MediatedAdType mAdType = null;
    private Mediator mMediator = null;
    private TextView mDebugText;

    /**
     * Its single thread runs both the scheduled ReclaimRunnable and the selector submitted by
     * executeUpdate, so updates never overlap.
     */
    private final ListeningScheduledExecutorService executorService =
            MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(1));
    private ScheduledFuture mRefreshFuture;
    private boolean mDebugMode = false;
    private String mDebugId = null;
    private int mBgResId = -1;

    private List<BannerClientAdapter> mAdapters;
    private AdapterMediationSelector mSelector;

    /**
     * Holds this view only weakly, so a scheduled task does not keep a discarded view alive.
     */
    private Runnable RECLAIM_RUNNABLE = new ReclaimRunnable(this);
    /**
     * Tracks whether this view itself is visible, as set by onVisibilityChanged and initialize.
     */
    private boolean hasWindow;
    private boolean hasPendingRefresh;
    /**
     * Starts as a weak reference to null, so get() can be called without a null check on the
     * field.
     */
    private WeakReference<OnBannerAdRotationListener> mAdRotationObserver = new WeakReference<OnBannerAdRotationListener>(null);

    public interface OnBannerAdRotationListener {
        void onAdRotationWithoutSelection();

        void onRotationWithSelection(String selectedNetworkName);
    }

    public MediatedBannerView(Context context) {
        super(context);
        // True in the layout editor preview, where only a grey placeholder with a label is drawn.
        if (isInEditMode()) {
            setupEditMode(context);
        }
    }

    public MediatedBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            setupEditMode(context);
        }
    }

    public MediatedBannerView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            setupEditMode(context);
        }
    }

    public void setDebugMode(boolean enable) {
        mDebugMode = enable;
        if (mDebugMode) {
            showDebugInfo();
        } else {
            removeDebugInfo();
        }
    }

    private void setupEditMode(Context context) {
        this.setBackgroundColor(0xff4e4e4e);
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setText("MediatedBannerView");
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL
        );
        this.addView(tv, params);
    }

    public void initialize(Blueprint blueprint, MediatedAdType type, AdAdvisor advisor, int bgResId) {
        Preconditions.checkNotNull(blueprint);
        Preconditions.checkNotNull(advisor);
        Preconditions.checkNotNull(type);
        mAdvisor = new WeakReference<AdAdvisor>(advisor);
        mAdType = type;
        mMediator = new Mediator(blueprint);
        mBgResId = bgResId;

        // The adapter list is always fetched for the BANNER type, using the advisor's content tag.
        mAdapters = mMediator.getBannerAdapters(MediatedAdType.BANNER, advisor.getContentTag());

        mSelector = AdapterMediationSelector.newInstance(mAdapters, advisor.getAdRequestParams(), advisor.getLocation());
        Context context = getContext();
        // Adapters are initialized only when the view's context is an Activity; otherwise
        // uninitialized adapters stay that way and the selector rejects them as NOT_READY.
        if (context instanceof Activity) {
            for (BannerClientAdapter adapter : mAdapters) {
                if (BaseClientAdapter.AdapterState.UNINITIALIZED.equals(adapter.getState())) {
                    adapter.initialize((Activity) context);
                }
            }
        }
        // Treats the view as visible and marks a refresh as pending, so the next visibility change
        // to VISIBLE starts an update even before start() is called.
        hasWindow = true;
        hasPendingRefresh = true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This callback also fires when an ancestor changes visibility; only changes to this view
        // count.
        if (changedView != this) {
            return;
        }

        if (visibility == VISIBLE) {
            hasWindow = true;
            Log.d(TAG, "Has visibility");
            if (hasPendingRefresh) {
                Log.d(TAG, "Firing Pending");
                // Zero delay runs the update at once and replaces any update already scheduled.
                scheduleUpdate(0);
            } else {
                Log.d(TAG, "Not firing Pending");
            }

        } else {
            Log.d(TAG, "Does not have visibility");
            hasWindow = false;
        }
    }

    /**
     * Starts the ad rotation.
     */
    public void start() {
        // mAdvisor and mAdType are only set by initialize(), so start() must come after it.
        Preconditions.checkNotNull(mAdvisor, "Cannot start mediation view with null advisor");
        Preconditions.checkNotNull(mAdType, "Cannot start mediation view with null ad type");
        scheduleUpdate(0);
    }

    private void scheduleUpdate(int seconds) {
        if (mRefreshFuture != null) {
            // cancel(false) lets an update that is already running finish but drops one that is
            // still waiting, so at most one refresh stays scheduled.
            mRefreshFuture.cancel(false);
        }
        // After onDetachedFromWindow the executor is shut down and schedule would reject the task,
        // so the request is skipped.
        if (!executorService.isShutdown()) {
            mRefreshFuture = executorService.schedule(RECLAIM_RUNNABLE, seconds, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        executorService.shutdownNow();
        if (mSelector != null) {
            mSelector.shutdown();
        }
    }

    /**
     * Runs on the Handler's thread through ShowAdapterRunnable.
     */
    private void showAdapter(BannerClientAdapter adapter) {
        View adView = adapter.getAdView();
        // The debug label is removed first, so the child count below counts only ad views.
        removeDebugInfo();
        int childCount = getChildCount();
        if (childCount == 0) {
            setBackgroundResource(mBgResId);
            switchChild(null, adView);
        } else if (childCount == 1) {
            View existingChild = getChildAt(0);
            if (existingChild == adView) {
                // already displayed
                Log.d(TAG, "View already displayed, not switching");
            } else {
                switchChild(existingChild, adView);
            }
        } else {
            throw new RuntimeException("More then one child of mediated banner view!");
        }

        // The next rotation is scheduled after the adapter's display interval, in seconds,
        // starting from the impression.
        adapter.onImpression();
        int duration = adapter.getDisplayInterval();

        scheduleUpdate(duration);

        mDebugId = adapter.getDebugId();
        if (mDebugMode) {
            showDebugInfo();
        }
    }

    private void removeDebugInfo() {
        // Removes the label only if it is currently attached to this view.
        if (mDebugText != null && mDebugText.getParent() == this) {
            removeView(mDebugText);
        }
    }

    private void showDebugInfo() {
        Preconditions.checkState(mDebugMode, "Never show debug info when not in debug mode!");
        if (mDebugId != null) {
            if (mDebugText == null) {
                Context context = getContext();
                mDebugText = new TextView(context);
                mDebugText.setBackgroundColor(0x88000000);
                mDebugText.setTextColor(0xffdcff91);
                mDebugText.setTextSize(16);
                mDebugText.setGravity(Gravity.CENTER);
            }
            SpannableString displayString = new SpannableString(mDebugId);
            displayString.setSpan(new StyleSpan(Typeface.BOLD), 0, displayString.length(), 0);
            mDebugText.setText(displayString);
            // The same TextView is reused, and it is added only if it is not already a child.
            if (mDebugText.getParent() != this) {
                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                addView(mDebugText, layoutParams);
            }

        } else {
            Log.d(TAG, "Cannot show debug info yet because debug id is null! Will show once ad is requested!");
        }
    }

    private void switchChild(View outgoingChild, View incomingChild) {
        Preconditions.checkNotNull(incomingChild);

        if (outgoingChild != null) {
            // The outgoing ad is hidden and then removed, so that at most one ad view stays
            // attached.
            outgoingChild.setVisibility(GONE);
            removeView(outgoingChild);
        }
        incomingChild.setVisibility(VISIBLE);

        // standard banner:
        int heightPx = (int) (HEIGHT_PIXELS * getResources().getDisplayMetrics().density);
        int widthPx = (int) (WIDTH_PIXELS * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(widthPx, heightPx, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // center on parent layout.
        addView(incomingChild, params);
    }

    /**
     * Normally called on the executor thread by ReclaimRunnable; while the view is not visible it
     * only records a pending refresh for onVisibilityChanged to fire.
     */
    public void executeUpdate() {
        if (!hasWindow) {
            hasPendingRefresh = true;
            return;
        }
        hasPendingRefresh = false;
        AdAdvisor advisor = mAdvisor.get();
        // If the advisor has been collected, the selector keeps its previous advice and location.
        if (advisor != null) {
            mSelector.setAdvice(advisor.getAdRequestParams());
            mSelector.setLocation(advisor.getLocation());
        }
        // Adapters are passed again each time; setAdapters skips the copy when the list is equal.
        mSelector.setAdapters(mAdapters);
        // The cast holds because ListeningScheduledExecutorService extends
        // ListeningExecutorService.
        ListenableFuture<SelectionResult> result = ((ListeningExecutorService) executorService).submit(mSelector);
        // No executor is given, so the callbacks run on the thread that completes the future, the
        // executor thread; view work is therefore posted to mHandler.
        Futures.addCallback(result, new FutureCallback<SelectionResult>() {
            @Override
            public void onSuccess(SelectionResult result) {
                if (result.wasAdapterSelected()) {
                    Log.d(TAG, "Selector onSuccess with selected adapter!");
                    BannerClientAdapter adapter = (BannerClientAdapter) result.getSelectedAdapter();
                    mHandler.post(new ShowAdapterRunnable(MediatedBannerView.this, adapter));

                    // trigger callback if set
                    OnBannerAdRotationListener observer = mAdRotationObserver.get();
                    if (observer != null) {
                        observer.onRotationWithSelection(adapter.getActiveNetworkName());
                    }
                } else {
                    Log.d(TAG, "Selector onSuccess but without selected adapter!");
                    // No adapter filled, so the update is retried after 25 seconds, before the
                    // observer is told.
                    scheduleUpdate(25);
                    // trigger callback if set
                    OnBannerAdRotationListener observer = mAdRotationObserver.get();
                    if (observer != null) {
                        observer.onAdRotationWithoutSelection();
                    }
                }

            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Selector onFailure: " + t);
                // trigger callback if set
                OnBannerAdRotationListener observer = mAdRotationObserver.get();
                if (observer != null) {
                    observer.onAdRotationWithoutSelection();
                }
                scheduleUpdate(25);
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the view, usually the main thread, where
     * showAdapter must run.
     */
    private final Handler mHandler = new Handler();

    /**
     * Holds the view and the adapter weakly, so nothing is shown if either is collected before the
     * post runs.
     */
    private static class ShowAdapterRunnable implements Runnable {
        WeakReference<MediatedBannerView> wFrame = null;
        WeakReference<BannerClientAdapter> wAdapter = null;

        public ShowAdapterRunnable(MediatedBannerView frame, BannerClientAdapter adapter) {
            wAdapter = new WeakReference<BannerClientAdapter>(adapter);
            wFrame = new WeakReference<MediatedBannerView>(frame);
        }

        @Override
        public void run() {
            BannerClientAdapter adapter = wAdapter.get();
            MediatedBannerView frame = wFrame.get();
            if (adapter != null && frame != null) {
                frame.showAdapter(adapter);
            }
        }
    }


    private static class ReclaimRunnable implements Runnable {
        WeakReference<MediatedBannerView> wFrame = null;

        public ReclaimRunnable(MediatedBannerView frame) {
            wFrame = new WeakReference<MediatedBannerView>(frame);
        }

        @Override
        public void run() {
            MediatedBannerView frame = wFrame.get();
            if (frame != null) {
                frame.executeUpdate();
            }
        }
    }

    /**
     * Set a observer that will be notified of each ad rotation that has occured on the banner.
     *
     * @param observer the observer to use
     */
    public void setOnAdRotationListener(OnBannerAdRotationListener observer) {
        // Kept only as a weak reference, so the caller must hold the observer strongly or
        // notifications silently stop.
        mAdRotationObserver = new WeakReference<OnBannerAdRotationListener>(observer);
    }
}
