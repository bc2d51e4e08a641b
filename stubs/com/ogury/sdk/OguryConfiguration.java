// Stand-in for the Ogury ad SDK's configuration: an ad service, not rebuilt. It holds nothing.
package com.ogury.sdk;

import android.content.Context;

public class OguryConfiguration {

    public static class Builder {
        /**
         * Ignores both arguments, where the SDK's builder keeps them.
         */
        public Builder(Context context, String assetKey) {
        }

        public OguryConfiguration build() {
            return new OguryConfiguration();
        }
    }
}
