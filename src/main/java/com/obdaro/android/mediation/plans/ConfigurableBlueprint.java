/*
 * Holds two in-memory maps, configurations keyed by network, ad type and tag, and plan templates
 * keyed by ad type, and combines them into resolved plans. Callers register configurations and
 * templates first; getResolvedPlan then walks a template's ordered network list and, for each
 * network, picks the configuration for the requested tag or falls back to the default tag. A later
 * registration under the same key replaces the earlier one.
 */
package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ConfigurableBlueprint implements Blueprint {

    /**
     * Fallback tag that getConfig tries when no configuration matches the requested tag.
     */
    public static final String DEFAULT_TAG = "default";

    /**
     * Keyed by ConfigKey, whose equals and hashCode cover network, type and tag, so each
     * combination holds at most one configuration.
     */
    private Map<Configuration.ConfigKey, Configuration> configurations = new HashMap<Configuration.ConfigKey, Configuration>();
    /**
     * One template per ad type; adding another for the same type replaces it.
     */
    private Map<MediatedAdType, PlanTemplate> plans = new HashMap<MediatedAdType, PlanTemplate>();

    public void addConfig(String adNetworkId, String adTypeId, String tag, String className) {
        Preconditions.checkNotNull(adNetworkId);
        Preconditions.checkNotNull(adTypeId);
        Preconditions.checkNotNull(tag);
        Preconditions.checkNotNull(className);

        // The string ad type id is turned into a MediatedAdType before the configuration is built.
        MediatedAdType adType = MediatedAdType.instance(adTypeId);
        Configuration config = new Configuration(adNetworkId, adType, tag, className);

        addConfig(config);
    }

    public void addConfig(Configuration config) {
        Configuration.ConfigKey key = config.getKey();
        // put overwrites any configuration already stored under the same key.
        configurations.put(key, config);

    }

    /**
     * Registers a template only when the network list is non-empty and returns whether one was
     * added; an empty list leaves any existing template for the type in place.
     */
    private boolean addPlanTemplate(String adTypeId, List<String> adNetworkList) {
        Preconditions.checkNotNull(adTypeId);
        Preconditions.checkNotNull(adNetworkList);

        boolean added = false;
        MediatedAdType adType = MediatedAdType.instance(adTypeId);
        // copyOf rejects null elements and detaches the template from later changes to the
        // caller's list.
        List<String> ids = ImmutableList.copyOf(adNetworkList);

        if (!ids.isEmpty()) {
            PlanTemplate toAdd = new PlanTemplate(adType, ids);
            addPlanTemplate(toAdd);
            added = true;
        }

        return added;
    }

    public void addPlanTemplate(PlanTemplate toAdd) {
        plans.put(toAdd.getAdType(), toAdd);
    }

    @Override
    public PlanTemplate getPlanTemplate(MediatedAdType key) {
        return plans.get(key);
    }

    @Override
    public Configuration getConfig(String networkId, MediatedAdType adType, String tag) {

        // Example: for network A, type T and tag "sports", the key (A, T, sports) is tried first,
        // then (A, T, default); the result is null if neither exists.
        Configuration.ConfigKey key = new Configuration.ConfigKey(networkId, adType, tag);
        Configuration result = configurations.get(key);
        if (result == null) {
            //try to get one for the default tag
            Configuration.ConfigKey defaultKey = new Configuration.ConfigKey(networkId, adType, ConfigurableBlueprint.DEFAULT_TAG);
            result = configurations.get(defaultKey);
        }
        return result;
    }

    @Override
    public Plan getResolvedPlan(MediatedAdType adTypeId, String tag) {

        // A Plan is always returned, never null: with no template or a null or empty network list
        // its configuration list stays empty.
        Plan resPlan = new Plan();
        PlanTemplate templatePlan = getPlanTemplate(adTypeId);

        resPlan.setRequestedTag(tag);

        List<Configuration> resPlanConfigs = new ArrayList<Configuration>();


        if (templatePlan != null) {
            // Example: network list [A, B, C] where B has no configuration for the tag or the
            // default tag yields configurations [A, C] in that order.
            List<String> orderedNetworkList = templatePlan.getNetworkList();
            if (orderedNetworkList != null && !orderedNetworkList.isEmpty()) {
                Iterator<String> networkListItr = orderedNetworkList.iterator();
                while (networkListItr.hasNext()) {
                    String networkId = networkListItr.next();
                    Configuration config = getConfig(networkId, adTypeId, tag);
                    if (config != null) {
                        resPlanConfigs.add(config);
                    }
                }

                // setConfigurations copies the list into an immutable one, so the plan does not
                // share resPlanConfigs.
                resPlan.setConfigurations(resPlanConfigs);
            }
        }

        return resPlan;
    }

    @Override
    public String toString() {
        // Entries are numbered from 1 within each section; their order follows HashMap iteration
        // and is unspecified.
        StringBuffer buf = new StringBuffer();
        buf.append("Blueprint:\n");

        if (configurations != null && !configurations.isEmpty()) {
            buf.append("Configurations:\n");
            int count = 1;
            Iterator<Map.Entry<Configuration.ConfigKey, Configuration>> itr = configurations.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Configuration.ConfigKey, Configuration> entry = itr.next();
                Configuration.ConfigKey key = entry.getKey();
                Configuration config = entry.getValue();
                buf.append(count++ + ": [" + key + "]=> " + config + "\n");

            }
        }

        if (plans != null && !plans.isEmpty()) {
            buf.append("Plans:\n");
            int count = 1;
            Iterator<Map.Entry<MediatedAdType, PlanTemplate>> itr = plans.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<MediatedAdType, PlanTemplate> entry = itr.next();
                MediatedAdType key = entry.getKey();
                PlanTemplate plan = entry.getValue();
                buf.append(count++ + ": [" + key + "]=> " + plan + "\n");
            }
        }

        return buf.toString();
    }
}
