// Stand-in for the Ogury ad SDK: an ad service, not rebuilt. It accepts the call and logs it.
package com.ogury.sdk;

import android.util.Log;

public class Ogury {
    public static void start(OguryConfiguration configuration) {
        // Only logs here; the configuration is ignored.
        Log.d("Ogury", "start");
    }
}
