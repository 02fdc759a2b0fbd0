/*
 * Binds an adapter class name to a key made of ad network id, ad type and tag, and is the value
 * type ConfigurableBlueprint looks up. The nested ConfigKey is an immutable value object whose
 * equality and hash cover all three parts, which lets it serve as a map key; its hash is computed
 * once at construction.
 */
package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public final class Configuration {

    private final ConfigKey key;
    private final String className;

    /**
     * All four arguments must be non-null or Preconditions throws NullPointerException; ConfigKey
     * repeats the checks for its three parts, but className is checked only here.
     */
    public Configuration(String adNetworkId, MediatedAdType adType, String tag, String className) {

        Preconditions.checkNotNull(adNetworkId);
        Preconditions.checkNotNull(adType);
        Preconditions.checkNotNull(tag);
        Preconditions.checkNotNull(className);

        key = new ConfigKey(adNetworkId, adType, tag);
        this.className = className;
    }

    /**
     * The network, type and tag getters delegate to the key, so a Configuration and its key cannot
     * disagree.
     */
    public String getAdNetwork() {
        return getKey().getNetwork();
    }

    public MediatedAdType getAdType() {
        return getKey().getType();
    }

    public String getTag() {
        return getKey().getTag();
    }

    public String getAdapterClassName() {
        return className;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(Configuration.class)
                .add("Key", key)
                .add("Class Name", className)
                .toString();
    }

    public ConfigKey getKey() {
        return key;
    }


    public static class ConfigKey implements Serializable {
        /**
         * Pins the serialization id instead of letting it be derived from the class shape.
         */
        private static final long serialVersionUID = 6373302004042865957L;
        private final String networkId;
        private final MediatedAdType type;
        private final String tag;
        /**
         * Cached hash set once by the constructor; the fields it covers are final, so it never
         * goes stale on a constructed key.
         */
        private transient int hashCode;

        public ConfigKey(String networkId, MediatedAdType type, String tag) {

            Preconditions.checkNotNull(networkId);
            Preconditions.checkNotNull(type);
            Preconditions.checkNotNull(tag);

            this.networkId = networkId;
            this.type = type;
            this.tag = tag;
            calculateHashCode();
        }

        public String getNetwork() {
            return networkId;
        }

        public MediatedAdType getType() {
            return type;
        }

        public String getTag() {
            return tag;
        }

        /**
         * Starts from true and clears it for a non-ConfigKey, including null, or for any differing
         * field; Objects.equal also tolerates nulls, though the constructor forbids them.
         */
        @Override
        public boolean equals(Object o) {
            boolean equal = true;
            if (o == this) {
                // same instance
            } else if (o instanceof ConfigKey) {
                ConfigKey that = (ConfigKey) o;
                if (!(Objects.equal(this.networkId, that.networkId)
                        && Objects.equal(this.type, that.type)
                        && Objects.equal(this.tag, that.tag))) {
                    equal = false;
                }
            } else {
                equal = false;
            }
            return equal;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        private void calculateHashCode() {
            // Objects.hashCode hashes the three fields together, the same fields equals compares,
            // so equal keys get equal hashes.
            hashCode = Objects.hashCode(networkId, type, tag);
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(ConfigKey.class)
                    .add("Ad Network Id", networkId)
                    .add("Ad Type", type)
                    .add("Tag", tag)
                    .toString();
        }
    }
}
