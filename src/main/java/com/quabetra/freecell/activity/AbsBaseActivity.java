/*
 * Keeps Utils's weak activity slot pointing at whichever activity of this base was last created or
 * resumed, and clears it on destroy only when it still holds this one, so a newer activity's entry
 * survives an older one's destruction.
 */
package com.quabetra.freecell.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.quabetra.freecell.Utils;

/**
 * Base of the app's activities: it makes itself the activity that Utils.getActivityContext()
 * returns, and reports the screen size in pixels.
 */
public abstract class AbsBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setActivityContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume because another activity may have taken the slot while this one was
        // behind it.
        Utils.setActivityContext(this);
    }

    @Override
    protected void onDestroy() {
        if (Utils.getActivityContext() == this) {
            Utils.setActivityContext(null);
        }
        super.onDestroy();
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Pops the top of the fragment back stack; false when there was nothing to pop.
     */
    public boolean popFragment() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // popBackStack runs later on the main thread, so the stack count has not yet dropped
            // when true is returned.
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
