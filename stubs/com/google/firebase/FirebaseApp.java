// Stand-in for the Firebase SDK's FirebaseApp (not served to this build): an analytics service,
// not rebuilt. It accepts the call and logs it.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        Log.d("FirebaseApp", "initializeApp");
        // Returns a new object on every call, where Firebase keeps and returns one default app.
        return new FirebaseApp();
    }
}
