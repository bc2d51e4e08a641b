// Stand-in for the Flurry analytics SDK: an analytics service, not rebuilt. It logs the session
// start and the events it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void logEvent(String name) {
        Log.d(TAG, name);
    }

    public static void logEvent(String name, Map<String, String> params) {
        Log.d(TAG, name + " " + params);
    }

    public static class Builder {
        public Builder withDataSaleOptOut(boolean optOut) {
            return this;
        }

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        /**
         * Only logs here, and every earlier builder option is ignored; the real build starts a
         * session that uses those options.
         */
        public void build(Context context, String apiKey) {
            Log.d(TAG, "session for " + apiKey);
        }
    }
}
