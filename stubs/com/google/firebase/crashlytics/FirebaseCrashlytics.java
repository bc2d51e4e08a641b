// Stand-in for Firebase Crashlytics (not served to this build): a crash-report service, not
// rebuilt. It logs the exceptions it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable ex) {
        // Only logs here; Crashlytics would record a non-fatal report and send it.
        Log.w("FirebaseCrashlytics", "recordException", ex);
    }
}
