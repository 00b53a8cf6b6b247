package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the ad SDK (see README): a request and the network extras it carries.
 */
public final class AdRequest {
    private final List<Bundle> extras;

    private AdRequest(List<Bundle> extras) {
        this.extras = extras;
    }

    /**
     * Whether an extra asks for non-personalised ads ("npa" = "1").
     */
    boolean isNonPersonalised() {
        for (Bundle bundle : extras) {
            if ("1".equals(bundle.getString("npa"))) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<Bundle> extras = new ArrayList<>();

        /**
         * Adapter ignored here; the SDK keys extras by it.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            extras.add(networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
