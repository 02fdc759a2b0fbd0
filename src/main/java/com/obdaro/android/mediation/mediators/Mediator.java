/*
 * Turns a blueprint's resolved plan for an ad type and tag into a list of instantiated, configured
 * adapters. Each public method asks the blueprint for the plan, walks its configurations in order,
 * loads each adapter class by name through reflection with a no-arg constructor, calls configure
 * on it and collects it into an immutable list. A configuration whose class cannot be loaded,
 * instantiated, cast or configured is logged and skipped, so the result can be shorter than the
 * plan or empty.
 */
package com.obdaro.android.mediation.mediators;

import android.util.Log;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.InterstitialClientAdapter;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.plans.Configuration;
import com.obdaro.android.mediation.plans.Plan;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class Mediator {

    private static final String TAG = Mediator.class.getSimpleName();
    private Blueprint mBlueprint = null;

    public Mediator(Blueprint blueprint) {
        // The blueprint is required because every lookup goes through it; a null one fails here
        // with NullPointerException.
        Preconditions.checkNotNull(blueprint, "Cannot create a mediator with null blueprint.");
        mBlueprint = blueprint;
    }

    public ImmutableList<InterstitialClientAdapter> getInterstitialAdapters(MediatedAdType adTypeId, String tag) {
        Preconditions.checkNotNull(adTypeId);
        Preconditions.checkNotNull(tag);

        // The plan's configurations keep the order of the template's network list, so the adapters
        // come back in that order.
        Plan executablePlan = mBlueprint.getResolvedPlan(adTypeId, tag);

        ImmutableList.Builder<InterstitialClientAdapter> builder = ImmutableList.builder();

        List<Configuration> configs = executablePlan.getConfigurations();

        for (Configuration cfg : configs) {
            try {
                // Class.forName plus newInstance needs an accessible no-arg constructor; a class
                // that is not an InterstitialClientAdapter throws ClassCastException, which the
                // catch below handles.
                InterstitialClientAdapter adapter = (InterstitialClientAdapter) Class.forName(cfg.getAdapterClassName()).newInstance();
                if (adapter != null) {
                    adapter.configure();
                    builder.add(adapter);
                }
            } catch (Exception e) {
                // Catching Exception keeps one bad configuration from aborting the rest of the
                // loop.
                Log.d(TAG, "Could not load adapter class: " + cfg.getAdapterClassName() + " exception: " + e);
            }
        }

        return builder.build();
    }

    public ImmutableList<BannerClientAdapter> getBannerAdapters(MediatedAdType adTypeId, String tag) {
        Preconditions.checkNotNull(adTypeId);
        Preconditions.checkNotNull(tag);

        // Same flow as the interstitial method, but each class is cast to BannerClientAdapter.
        Plan executablePlan = mBlueprint.getResolvedPlan(adTypeId, tag);

        ImmutableList.Builder<BannerClientAdapter> builder = ImmutableList.builder();

        List<Configuration> configs = executablePlan.getConfigurations();

        for (Configuration cfg : configs) {
            try {
                BannerClientAdapter adapter = (BannerClientAdapter) Class.forName(cfg.getAdapterClassName()).newInstance();
                if (adapter != null) {
                    adapter.configure();
                    builder.add(adapter);
                }
            } catch (Exception e) {
                Log.d(TAG, "Could not load adapter class: " + cfg.getAdapterClassName() + " exception: " + e);
            }
        }

        return builder.build();
    }
}
