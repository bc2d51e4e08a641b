/*
 * Static helpers that read and write one private settings file, report screen size, density,
 * layout class and orientation from the current resources, play raw sound resources, bounce views,
 * and do small conversions of time, text, numbers and streams. Two weak-reference slots hold the
 * current activity and popup dialog, so holding them here never keeps either alive, and both read
 * back null once cleared or collected. A map keeps at most one tracked MediaPlayer per sound
 * resource, which playSound replaces and each player's completion listener removes. Setting writes
 * use apply(), so a later read sees the new value at once while the disk write happens in the
 * background.
 */
package com.quabetra.freecell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.quabetra.freecell.data.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Static helpers shared by the whole app: settings storage, screen facts, sounds and small
 * conversions.
 */
public class Utils {
    /**
     * Every get/setSimplePref, and the user name and id, go through this one SharedPreferences
     * file; changing the name makes all saved values read back as their defaults.
     */
    private static final String PREFS_NAME = "freecell";

    /**
     * Weak, so a finished activity stored here can still be collected; get() then returns null
     * without anyone clearing the slot.
     */
    private static WeakReference<Activity> mActivity = new WeakReference<>(null);
    /**
     * Weak for the same reason: isPopupOpen turns false when the slot is cleared with null or when
     * the dialog is collected.
     */
    private static WeakReference<DialogFragment> mPopup = new WeakReference<>(null);
    /**
     * Keyed by raw resource id and holds the newest player started for that sound until it
     * completes or a later call replaces it.
     */
    private static final HashMap<Integer, MediaPlayer> mPlayers = new HashMap<>();

    /**
     * Falls back to the system resources when the app context is not there yet, so screen queries
     * work early; those give the default display's metrics but none of the app's own resources.
     */
    private static Resources getResources() {
        Context context = QuabetraApp.getAppContext();
        return context != null ? context.getResources() : Resources.getSystem();
    }

    private static Configuration getConfiguration() {
        return getResources().getConfiguration();
    }

    /**
     * Unlike getResources there is no fallback, so every settings call needs the app context to
     * exist. Android hands back the same instance for the same name, so calling this each time
     * costs little.
     */
    private static SharedPreferences getPrefs() {
        return QuabetraApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Density-independent pixels to pixels, rounded. Works before the app exists, from the system
     * metrics.
     */
    public static int getDIP(double dp) {
        // Adding 0.5 before the int cast rounds positive values to nearest: 60 dp at density 2.75
        // is 165.0, giving 165, and 10 dp at 1.33 is 13.3 + 0.5 = 13.8, giving 13.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5);
    }

    public static boolean getSimplePref(String key, boolean def) {
        // Each getter returns def when the key is absent; a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        return getPrefs().getBoolean(key, def);
    }

    public static int getSimplePref(String key, int def) {
        return getPrefs().getInt(key, def);
    }

    public static long getSimplePref(String key, long def) {
        return getPrefs().getLong(key, def);
    }

    public static float getSimplePref(String key, float def) {
        return getPrefs().getFloat(key, def);
    }

    public static String getSimplePref(String key, String def) {
        return getPrefs().getString(key, def);
    }

    public static void setSimplePref(String key, boolean value) {
        // apply() changes the in-memory copy at once and writes to disk later, so a getSimplePref
        // right after sees the value.
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void setSimplePref(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void setSimplePref(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static void setSimplePref(String key, float value) {
        getPrefs().edit().putFloat(key, value).apply();
    }

    /**
     * A null value removes the key.
     */
    public static void setSimplePref(String key, String value) {
        if (value == null) {
            getPrefs().edit().remove(key).apply();
        } else {
            getPrefs().edit().putString(key, value).apply();
        }
    }

    public static boolean isTabletLayout() {
        // Smallest width is the same in both orientations, so the answer does not flip on
        // rotation: a 411 x 731 dp screen has smallest width 411 and gives false.
        return getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeLayout() {
        // The mask keeps only the size bits of screenLayout; the other bits hold unrelated flags.
        // Large and xlarge are different values, so at most one of these two is true.
        return (getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeLayout() {
        return (getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isPortrait() {
        // An undefined or square orientation makes both isPortrait and isLandscape false.
        return getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape() {
        return getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth() {
        // Follows rotation, unlike getSwDp; these are pixels, not dp.
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public static int getSwDp() {
        return getConfiguration().smallestScreenWidthDp;
    }

    /**
     * One popup slot: the last dialog set wins, and null clears it.
     */
    public static void setPopupDialog(DialogFragment dialog) {
        // Replaces the slot without comparing, so setPopupDialog(null) from any caller clears it
        // even if a different dialog was set later.
        mPopup = new WeakReference<>(dialog);
    }

    public static boolean isPopupOpen() {
        return mPopup.get() != null;
    }

    public static void playSound(int rawResId) {
        playSound(rawResId, false);
    }

    /**
     * Plays at the sound-level setting unless sound is muted. With overlap false, a sound still
     * playing from an earlier call is stopped first; with overlap true, both play.
     */
    public static void playSound(int rawResId, boolean overlap) {
        // A level of 0 counts as muted, so no player is created at all.
        if (!Preferences.isSoundEnabled() || Preferences.getSoundLevel() == 0) {
            return;
        }
        try {
            // The earlier entry leaves the map either way; with overlap true that player keeps
            // playing untracked and releases itself through its own completion listener.
            MediaPlayer previous = mPlayers.remove(rawResId);
            if (previous != null && !overlap) {
                previous.release();
            }
            MediaPlayer player = MediaPlayer.create(QuabetraApp.getAppContext(), rawResId);
            // create() returns null when the resource can't be prepared; then nothing plays and
            // this id has no entry.
            if (player == null) {
                return;
            }
            // The level is read as a percentage of full volume: 50 gives 0.5 on both channels.
            float volume = Preferences.getSoundLevel() / 100f;
            player.setVolume(volume, volume);
            player.setOnCompletionListener(mp -> {
                // The two-argument remove drops the entry only if it still maps to this player, so
                // an overlapped player finishing late leaves a newer player's entry in place.
                mPlayers.remove(rawResId, mp);
                mp.release();
            });
            mPlayers.put(rawResId, player);
            player.start();
        } catch (Exception e) {
            // Any failure is reported and swallowed, so a sound problem never reaches the caller.
            Debugging.reportError(e);
        }
    }

    public static void bounceView(View view) {
        bounceView(view, true);
    }

    /**
     * A short scale bounce. With fromFullSize false the view pops in from nothing, as a view just
     * made visible does.
     */
    public static void bounceView(View view, boolean fromFullSize) {
        // Setting the start scale first fixes where the bounce begins. It grows to 1.2 over 150
        // ms, then settles to 1 over another 150 ms; the settle runs from withEndAction, which
        // does not run if the first step is cancelled.
        float start = fromFullSize ? 1f : 0f;
        view.setScaleX(start);
        view.setScaleY(start);
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(150).start())
                .start();
    }

    /**
     * Seconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatTime(long seconds) {
        // Worked: 3725 gives 1 h, 2 min, 5 s, so "1:02:05"; 125 gives "2:05"; 59 gives "0:59".
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getUsername() {
        // Empty string, not null, when never set; setUsername(null) removes the key, so this reads
        // "" again.
        return getSimplePref("username", "");
    }

    public static void setUsername(String name) {
        setSimplePref("username", name);
    }

    public static String getUserid() {
        return getSimplePref("userid", "");
    }

    public static void setUserid(String id) {
        setSimplePref("userid", id);
    }

    public static boolean isOnline(Context context) {
        // Only the active network counts; a missing service or no active network gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream stream) throws IOException {
        // The try-with-resources closes the caller's stream even when a read throws.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end, which ends the loop. All bytes are gathered before
            // decoding, so a multi-byte character split across two reads still decodes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty is rejected before matching; matches() needs the whole text to fit the
        // pattern, so surrounding spaces fail.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static PackageInfo getPackageInfo() throws Exception {
        Context context = QuabetraApp.getAppContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersionName() {
        try {
            // Any failure, including a missing app context, gives "" rather than an exception.
            return getPackageInfo().versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            // Same rule as getVersionName, with 0 on failure.
            return getPackageInfo().versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True when both times fall on the same local calendar day.
     */
    public static boolean isSameDay(long time1, long time2) {
        // Calendar.getInstance uses the default time zone, so 23:30 and 00:30 the next morning
        // give false although an hour apart; comparing year and day of year covers year ends
        // without month arithmetic.
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Locks the orientation when asked to, or when the lock setting is on; otherwise frees it.
     */
    public static void updateOrientationLock(Activity activity, boolean lock) {
        if (activity != null) {
            // lock true forces the lock even with the setting off; UNSPECIFIED hands orientation
            // back to the system.
            activity.setRequestedOrientation(lock || Preferences.isLockOrientationEnabled()
                    ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Lets the player send the app and device versions by mail or another app.
     */
    public static void sendDeviceLogs(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // One line of text: version name, the code in parentheses, maker, model and Android
        // release.
        intent.putExtra(Intent.EXTRA_TEXT, "Version " + getVersionName() + " (" + getVersionCode() + "), "
                + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        // A null title gives the chooser its default title; activity must be non-null here, unlike
        // updateOrientationLock.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static Activity getActivityContext() {
        // Null when nothing was set, after setActivityContext(null), or once the activity was
        // collected.
        return mActivity.get();
    }

    public static void setActivityContext(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Lenient: surrounding spaces are ignored, and text that is not a number gives 0.
     */
    public static int ParseInteger(String s) {
        try {
            // null also gives 0, because trim throws and every exception is caught; so does text
            // out of int range such as "3000000000".
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
