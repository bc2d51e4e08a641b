// Stand-in for the Ogury ad SDK's configuration: an ad service, not rebuilt. It only holds the
// asset key it is given.
package com.ogury.sdk;

import android.content.Context;

public class OguryConfiguration {
    private final String mAssetKey;

    private OguryConfiguration(String assetKey) {
        mAssetKey = assetKey;
    }

    public String getAssetKey() {
        return mAssetKey;
    }

    public static class Builder {
        private final String mAssetKey;

        public Builder(Context context, String assetKey) {
            mAssetKey = assetKey;
        }

        public OguryConfiguration build() {
            return new OguryConfiguration(mAssetKey);
        }
    }
}
