// Stand-in for the Facebook Audience Network SDK: an ad service, not rebuilt. It accepts the call
// and logs it; no ads are shown.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
        // Only logs here; the real SDK initializes its ad network.
        Log.d("AudienceNetworkAds", "initialize");
    }
}
