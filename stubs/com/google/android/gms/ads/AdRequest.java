// Stand-in for the mobile ads SDK's ad request: it keeps the extras bundle it was built with.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private Bundle networkExtras;

    /**
     * Ignores adapterClass and returns the one stored bundle. The SDK keys bundles per adapter and
     * gives null for others.
     */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras;
    }

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            request.networkExtras = extras;
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
