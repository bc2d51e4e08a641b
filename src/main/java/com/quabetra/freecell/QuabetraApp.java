/*
 * Application subclass holding process-wide state in static fields: the app context, a main-thread
 * Handler, the paid and EU flags, the active GameBoard and a count of running card animations.
 * Animations are tracked through incrementAnimatingObjects and decrementAnimatingObjects. When the
 * count falls to zero, queued AnimationCompleteListeners fire, the board is re-measured and hint
 * timers are restarted. Hints come from one shared runnable, posted after the preference delay and
 * cancelled before each repost. Firebase and Flurry events are skipped once the EU check marks the
 * user as an EU user.
 */
package com.quabetra.freecell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.helper.AnimationCompleteListener;
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.CheckEuUser;
import com.quabetra.freecell.server.ServerBase;
import com.quabetra.freecell.view.GameBoard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuabetraApp extends MultiDexApplication {

    private static final String TAG = "FreecellApp";

    /**
     * Created in onCreate, so the post and remove helpers do nothing until the Application has
     * started.
     */
    protected static Handler mHandler;
    private static int mToolbarHeight;
    private static Context context;

    /**
     * Number of animations in flight; decrementAnimatingObjects keeps it at zero or above.
     */
    private static int mAnimationCount;
    private static boolean mIsGameActive;
    private static boolean mIsPaid;//true if user purchased no ads
    private static GameBoard mBoard;
    private static boolean mIsEuUser;
    private static int mEuCode;//eu country code

    public static final String SKU_NO_ADS = "com.quabetra.freecell.noads";

    /**
     * Exceptions are reported instead of being thrown out of the Handler callback.
     */
    private static final Runnable mHintRunnable = () -> {
        try {
            Debugging.d(TAG, "mHintRunnable.run()");
            Game game = GameCache.getInstance().getActiveGame();
            // A hint waits while a popup covers the table, where its frame would blink unseen.
            if (Utils.isPopupOpen()) {
                postCardHint();
            } else if (game != null) {
                game.showCardHints();
            }
        } catch (Exception ex) {
            Debugging.reportError(ex);
        }
    };

    /**
     * Listeners wait here until the next time the animation count reaches zero, and are removed as
     * they are notified.
     */
    private static final ArrayList<AnimationCompleteListener> mAnimCompleteListeners = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Application.onCreate runs on the main thread, so this Handler posts hint and other
        // runnables to the main looper.
        mHandler = new Handler();

        FirebaseApp.initializeApp(this);

        try {
            // On failure, Enabled keeps its default of false, and the stack trace is printed
            // directly because Debugging would filter it out.
            Debugging.Enabled = getResources().getBoolean(R.bool.logs_enabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Ogury.start(new OguryConfiguration.Builder(this, "OGURY_ASSET_KEY").build());

        //initialize audience network
        AudienceNetworkAds.initialize(this);

        //verify no ads purchase was made
        // This restores the paid state from the stored "noads" pref on every launch.
        if (Utils.getSimplePref("noads", false))
            setIsPaid(true);
    }

    public static void initializeFabricFlurry() {
        Debugging.d(TAG, "initializeFabricFlurry()");
        // Phone and tablet layouts report under separate Flurry keys.
        String flurryKey = Utils.isTabletLayout() ? "FLURRY_API_KEY_TABLET" : "FLURRY_API_KEY_PHONE";

        // Sessions resumed within 10 seconds count as the same session, and Flurry's own logging
        // follows the app's Debugging switch.
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder()
                .withDataSaleOptOut(true)
                .withLogEnabled(Debugging.Enabled)
                .withContinueSessionMillis(10000L);

        flurryBuilder.build(context, flurryKey);
    }

    public static void logFirebaseEvent(String eventName, HashMap<String, String> params) {
        if (!isEuUser()) {
            try {
                if (params == null)
                    params = new HashMap<>();
                // The caller's map is modified in place: a locale entry holding the device country
                // code is added, overwriting any locale key already present.
                params.put("locale", context.getResources().getConfiguration().locale.getCountry());

                // Every value goes in as a string, so numeric parameters reach Firebase as text.
                Bundle bundle = new Bundle();
                for (String key : params.keySet()) {
                    bundle.putString(key, params.get(key));
                }

                FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);

            } catch (Exception ex) {
                Debugging.reportError(ex);
            }
        }
    }

    /**
     * Spaces are stripped from the name, so "New Game" is logged as "NewGame"; unlike
     * logFirebaseEvent, no locale is added.
     */
    public static void logEvent(String eventName, Map<String, String> params) {
        if (!isEuUser()) {
            try {
                if (params != null)
                    FlurryAgent.logEvent(eventName.replace(" ", ""), params);
                else
                    FlurryAgent.logEvent(eventName.replace(" ", ""));
            } catch (Exception ex) {
                Debugging.reportError(ex);
            }
        }
    }

    public static String getMatchPlayAppId(){
        return QuabetraApp.getAppContext().getString(R.string.matchplay_appid_google);
    }

    //is current game still active
    public static void setGameActive(boolean isActive) {
        mIsGameActive = isActive;
    }

    public static boolean isGameActive() {
        return mIsGameActive;
    }

    /**
     * Passing true also stores the noads pref. Passing false only clears the in-memory flag, so
     * the next onCreate restores the paid state from the stored pref.
     */
    public static void setIsPaid(boolean isPaid) {
        if (isPaid)
            Utils.setSimplePref("noads", true);
        mIsPaid = isPaid;
    }

    public static boolean isPaid() {
        return mIsPaid;
    }

    public static boolean isAmazon() {
        return false;
    }

    public interface CheckEuUserCallback {
        void onCheckComplete();
    }

    /**
     * The check runs on a new background thread. Until its listener fires, isEuUser and getEuCode
     * return their defaults of false and 0, so analytics still flow during that window.
     */
    public static void checkEuUser(CheckEuUserCallback callback) {
        CheckEuUser checkEuUser = new CheckEuUser(new SimpleHttpListener() {
            @Override
            public void onFinishedProgress(ServerBase server, int progress) {
                mIsEuUser = ((CheckEuUser) server).isEuUser();
                mEuCode = ((CheckEuUser) server).getEuCode();

                // A null callback is allowed when only the stored flags are needed.
                if (callback != null)
                    callback.onCheckComplete();
            }
        });

        Thread thread = new Thread(checkEuUser);
        thread.start();
    }

    public static boolean isEuUser() {
        return mIsEuUser;
    }

    public static int getEuCode() {
        return mEuCode;
    }

    public static void setGameBoard(GameBoard board) {
        mBoard = board;
    }

    public static GameBoard getGameBoard() {
        return mBoard;
    }

    public static void setToolbarHeight(int height) {
        mToolbarHeight = height;
    }

    public static int getToolbarHeight() {
        return mToolbarHeight;
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Posts are dropped silently if this is called before onCreate creates the Handler.
     */
    public static void postRunnable(Runnable runnable) {
        if (mHandler != null)
            mHandler.post(runnable);
    }

    public static void postRunnable(Runnable runnable, int millis) {
        if (mHandler != null)
            mHandler.postDelayed(runnable, millis);
    }

    public static void removeRunnable(Runnable runnable) {
        if (mHandler != null)
            mHandler.removeCallbacks(runnable);
    }

    public static boolean isAnimating() {//any animation running
        return getAnimatingCount() > 0;
    }

    public static int getAnimatingCount() {
        return mAnimationCount;
    }

    /**
     * Clears pending listeners without notifying them and zeroes the count, so no re-measure or
     * hint restart happens.
     */
    public static void resetAnimatingObjects() {
        mAnimCompleteListeners.clear();
        mAnimationCount = 0;
    }

    public static int incrementAnimatingObjects() {
        return ++mAnimationCount;
    }

    /**
     * The count never goes below zero: an unmatched decrement is logged and clamped, and then
     * still triggers the completion steps because the count is zero.
     */
    public static int decrementAnimatingObjects() {
        mAnimationCount--;
        if (mAnimationCount < 0) {
            Debugging.d(TAG, "decrementAnimatingObjects(), mAnimationCount<0  =" + mAnimationCount);
            mAnimationCount = 0;
        }

        // Listeners fire first, then the board is re-measured, then hint timers are set.
        if (mAnimationCount == 0) {
            notifyAnimationComplete();
            //after last card finishes animating, need to measure to update
            getGameBoard().measure(0, 0);
            //now can place hint delay timers
            initializeCardHints();
        }

        return mAnimationCount;
    }

    /**
     * Until the welcome tutorial pref is set, no hint timer is posted and no card-moved broadcast
     * is sent.
     */
    public static void initializeCardHints(){
        Debugging.d(TAG, "initializeCardHints()");

        // Make sure tutorial is complete before allowing hint delays
        if(!Utils.getSimplePref("welcome-shown", false)) {
            Debugging.w(TAG, "Welcome tutorial not shown.");
            return;
        }

        cancelCardHints();//always remove existing hint timers first

        //after every animation, must reset hint delays
        postCardHint();

        //notify listeners so autoplay hints can be evaluated
        if (Preferences.isAutoplayHintEnabled() || Preferences.isAutoplayToWinEnabled())
            getAppContext().sendBroadcast(new Intent(Constants.ACTION_CARD_MOVED));
    }

    /**
     * Schedules the hint after the hint delay; a delay of 0 turns hints off.
     */
    private static void postCardHint() {
        // The delay is in seconds: a setting of 5 posts the runnable 5000 ms later.
        if (Preferences.getHintDelay() > 0)
            postRunnable(mHintRunnable, Preferences.getHintDelay() * 1000);
    }

    /**
     * Removes any pending hint runnable and clears hints already shown on the active game.
     */
    public static void cancelCardHints(){
        Debugging.d(TAG, "cancelCardHints()");

        removeRunnable(mHintRunnable);

        try {
            Game game = GameCache.getInstance().getActiveGame();
            if (game != null)
                game.clearCardHints();
        } catch (Exception ex) {
            Debugging.reportError(ex);
        }
    }

    public static void addAnimationCompleteListener(AnimationCompleteListener listener) {
        // Duplicates, as judged by equals, are ignored, so a listener is notified at most once per
        // completion.
        if (!mAnimCompleteListeners.contains(listener))
            mAnimCompleteListeners.add(listener);
    }

    public static void notifyAnimationComplete() {
        //get a copy so can clear any new listeners that were added by the onAnimationComplete
        ArrayList<AnimationCompleteListener> animCompleteListeners = new ArrayList<>();
        animCompleteListeners.addAll(mAnimCompleteListeners);
        //remove listeners list after adding to copy
        mAnimCompleteListeners.clear();
        //go through listeners notifying of animation complete
        for (AnimationCompleteListener listener : animCompleteListeners) {
            // A throwing listener is logged through Debugging.e, and the rest are still notified.
            try {
                listener.onAnimationComplete();
            } catch (Throwable ex) {
                Debugging.e(TAG, String.valueOf(ex.getMessage()));
            }
        }
    }
}
