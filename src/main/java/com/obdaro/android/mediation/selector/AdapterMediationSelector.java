/*
 * Picks the first ad adapter, in list order, that fills an ad request. The adapters, advice map,
 * location and timeout are set through the setters first. call() then walks the adapters one at a
 * time, rejecting any that is not READY, and submits each ready adapter's request to a
 * single-thread executor, waiting up to the timeout for it. Every outcome is recorded in a
 * SelectionResult, and the first FILLED response selects that adapter and ends the walk. The
 * executor is created on the first call and kept until shutdown().
 */
package com.obdaro.android.mediation.selector;

import android.location.Location;
import android.util.Log;

import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdapterMediationSelector implements Callable<SelectionResult> {

    private static final String TAG = AdapterMediationSelector.class.getSimpleName();

    private ImmutableList<BaseClientAdapter> mAdapters;
    private ImmutableMap<String, String> mAdvice = ImmutableMap.of();
    private Location mAdviceLocation = null;

    /**
     * Milliseconds, applied to each request separately, so one call can block for up to this times
     * the number of ready adapters; with three ready adapters that all time out, that is about 30
     * seconds.
     */
    private int mAdapterTimeout = 10000; // 10 seconds
    private ListeningExecutorService mExecutor = null;

    /**
     * Convenience Method to create a new instance.
     *
     * @param orderedAdapterList list of adapters in priority order
     * @param advice             the a generic Map of advice arguments
     * @param location           the advice location
     *
     * @return the new instance
     */
    public static AdapterMediationSelector newInstance(List<? extends BaseClientAdapter> orderedAdapterList, Map<String, String> advice, Location location) {
        AdapterMediationSelector selector = new AdapterMediationSelector();
        // Copied once here, then copied again by setAdapters.
        ImmutableList<? extends BaseClientAdapter> adapters =
                ImmutableList.<BaseClientAdapter>builder().addAll(orderedAdapterList).build();
        selector.setAdapters(adapters);
        selector.setAdvice(advice);
        selector.setLocation(location);
        return selector;
    }

    public void setAdapters(List<? extends BaseClientAdapter> orderedAdapterList) {
        Preconditions.checkNotNull(orderedAdapterList);
        // On the first call mAdapters is null, so equals is false and the list is copied; an equal
        // list keeps the current copy.
        if(!orderedAdapterList.equals(mAdapters)) {
            mAdapters = ImmutableList.copyOf(orderedAdapterList);
        }
    }

    public void setAdvice(Map<String, String> advice) {
        // Null and empty advice both become an empty map, so mAdvice is never null when passed to
        // the adapters.
        if (advice != null && !advice.isEmpty()) {
            mAdvice = ImmutableMap.copyOf(advice);
        } else {
            mAdvice = ImmutableMap.of();
        }

    }

    public void setLocation(Location location) {
        // A copy is kept so that later changes to the caller's Location do not reach requests;
        // null clears any earlier location.
        mAdviceLocation = null;
        if (location != null) {
            mAdviceLocation = new Location(location);
        }
    }

    @Override
    public SelectionResult call() throws Exception {
        Log.d(TAG, "call: starting");
        if(mExecutor == null) {
            mExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        }
        // The loop runs over this local reference, so replacing mAdapters through setAdapters
        // during a call does not change the walk.
        ImmutableList<? extends BaseClientAdapter> adapters = ImmutableList.copyOf(mAdapters);

        SelectionResult pendingResults = new SelectionResult(mAdapters);
        for (BaseClientAdapter candidate : adapters) {
            BaseClientAdapter.AdapterState state = candidate.getState();

            if (!BaseClientAdapter.AdapterState.READY.equals(state)) {
                Log.d(TAG, "Ignoring adapter for " + candidate.getDescription() + " because it was in state:" + state);
                // candidate isn't ready, ignore.
                SelectionResult.Reason failureReason;
                // BUSY maps to BUSY, COOLING_DOWN to ON_COOLDOWN, UNCONFIGURED and UNINITIALIZED
                // to NOT_READY, and any other non-READY state to FAILURE.
                switch (state) {
                    case BUSY:
                        failureReason = SelectionResult.Reason.BUSY;
                        break;
                    case COOLING_DOWN:
                        failureReason = SelectionResult.Reason.ON_COOLDOWN;
                        break;
                    case UNCONFIGURED:
                    case UNINITIALIZED:
                        failureReason = SelectionResult.Reason.NOT_READY;
                        break;
                    default:
                        failureReason = SelectionResult.Reason.FAILURE;
                        break;

                }
                pendingResults.rejectAdapter(candidate, failureReason);
                continue;
            }

            Callable<BaseClientAdapter.AdResponse> adRequestFuture = candidate.makeAdRequest(mAdvice, mAdviceLocation);
            ListenableFuture<BaseClientAdapter.AdResponse> adapterResponse = mExecutor.submit(adRequestFuture);
            BaseClientAdapter.AdResponse response;
            try {

                // Blocks this thread while the request runs on the executor's single thread, so
                // only one adapter request is in flight at a time.
                response = adapterResponse.get(mAdapterTimeout, TimeUnit.MILLISECONDS);
                System.out.println("if: " + response);
                // Objects.equal handles a null response, which falls through to the FAILURE
                // branch.
                if (Objects.equal(BaseClientAdapter.AdResponse.FILLED, response)) {
                    pendingResults.selectAdapter(candidate);
                    // Stopping here means no adapter after the selected one is asked for an ad.
                    break;
                } else if (Objects.equal(BaseClientAdapter.AdResponse.NOT_FILLED, response)) {
                    pendingResults.rejectAdapter(candidate, SelectionResult.Reason.NO_FILL);
                    continue;
                } else {
                    // bad response type. don't trust and ignore.
                    pendingResults.rejectAdapter(candidate, SelectionResult.Reason.FAILURE);
                    continue;
                }
            } catch (TimeoutException te) {
                pendingResults.rejectAdapter(candidate, SelectionResult.Reason.TIMEOUT);
                // cancel(true) interrupts the worker thread; a request that ignores the interrupt
                // keeps the single thread busy, and the next adapter's request queues behind it.
                String cancelAttemptState = adapterResponse.cancel(true) ? "succeeded" : "failed";
                Log.w(TAG, "Ad request caught timout exception, cancel attempt " + cancelAttemptState, te);
                continue;
            } catch (Throwable t) {
                pendingResults.rejectAdapter(candidate, SelectionResult.Reason.FAILURE);
                String cancelAttemptState = adapterResponse.cancel(true) ? "succeeded" : "failed";
                Log.e(TAG, "Exception caught while trying to request ad.  Request cancel " + cancelAttemptState, t);
                continue;
            }

        }

        // Returned whether or not an adapter was selected; callers check the result itself.
        return pendingResults;
    }


    /**
     * Milliseconds; it takes effect from the next call().
     */
    public void setAdapterTimeout(int adapterTimeout) {
        mAdapterTimeout = adapterTimeout;
    }

    public void shutdown() {
        if (mExecutor != null) {
            // Interrupts any request still running and discards queued ones.
            mExecutor.shutdownNow();
        }
    }
}
