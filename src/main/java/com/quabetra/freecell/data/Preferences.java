/*
 * Static accessors for the app's settings, each reading or writing one keyed value through the
 * Utils simple-pref helpers, with the second argument of each read as its fallback value. Most
 * keys are fixed strings, but the scale factor is stored once for each pair of active game type
 * and screen orientation. The notifyChange overloads store a value and then broadcast it, so other
 * components learn of the change. The card corner radius is not stored at all and is worked out
 * once and kept in a static field.
 */
package com.quabetra.freecell.data;

import android.content.Intent;

import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;

/**
 * helper class to access the app's global default settings.
 */
public class Preferences {
	/**
	 * Extra keys and action string used by the notifyChange broadcasts; receivers read the setting
	 * name and its value, which is always sent as a String.
	 */
	public static final String INTENT_EXTRA_SETTING_VALUE = "setting-value";
	public static final String INTENT_EXTRA_SETTING_NAME = "setting-name";
	public static final String ACTION_SETTINGS_CHANGED = "com.quabetra.freecell.settings_changed";

	/**
	 * -1 means not yet computed; getCardCornerRadius replaces it on its first call and returns the
	 * cached value after that.
	 */
	private static int _corner_radius = -1;

	public static int getCardSet() {
		return Utils.getSimplePref("prefCardSet", 5);
	}

	public static int getBackgroundColorIndex() {
		return Utils.getSimplePref("prefBackgroundColorIndex", 0);
	}

	public static void setBackgroundColorIndex(int index) {
		Utils.setSimplePref("prefBackgroundColorIndex", index);
	}

	public static float getScaleFactor() {
		// The key joins the game type and orientation, so game type 3 in portrait reads
		// "prefScale3port". With no active game it returns 1 without reading anything.
		return GameCache.getInstance().getActiveGame() != null ? Utils.getSimplePref("prefScale" + GameCache.getInstance().getActiveGame().getGameType() + (Utils.isPortrait() ? "port" : "land"), 1.f) : 1.f;
 }

	public static void setScaleFactor(float scl) {
		// Builds the same key as getScaleFactor, so a value set here is read back only for the
		// same game type and orientation; with no active game nothing is stored.
		if (GameCache.getInstance().getActiveGame() != null)
			Utils.setSimplePref("prefScale" + GameCache.getInstance().getActiveGame().getGameType() + (Utils.isPortrait() ? "port" : "land"), scl);
	}

	/**
	 * Fixed at true; no stored value is consulted.
	 */
	public static boolean getCardBorderPref() {
		return true;
	}

	public static int getSoundLevel() {
		return Utils.getSimplePref("prefSoundLevel", 50);
	}

	public static boolean isSoundEnabled() {
		// The stored flag means muted, so it is inverted: no stored value gives false, and sound
		// counts as enabled.
		return !Utils.getSimplePref("prefMuteSound", false);
	}

	public static void setSoundEnabled(boolean enabled) {
		// Writes the same key as setSoundMuted, inverted, so setSoundEnabled(true) stores false.
		Utils.setSimplePref("prefMuteSound", !enabled);
	}

	public static void setSoundMuted(boolean muted) {
		Utils.setSimplePref("prefMuteSound", muted);
	}

	public static int getCardSpeed() {
		return Utils.getSimplePref("prefCardSpeed", 50);
	}

	public static int getWinningDealPercentage() {
		return Utils.getSimplePref("prefWinningDealPercentage", 100);
	}

	public static boolean areWinningDealsEnabled() {
		return Utils.getSimplePref("winningdeals-enabled", true);
	}

	public static int getNumDeals() {
		return Utils.getSimplePref("winningdeals-numdeals", 100);
	}

	public static int getWinningDealsTtl() {
		// Converts stored hours to milliseconds, so 2 gives 2 × 1000 × 60 × 60 = 7,200,000; the
		// fallback of 0 gives 0.
		return Utils.getSimplePref("winningdeals-ttl", 0) * 1000 * 60 * 60; // setting is in hours
	}

	public static boolean isPinchToZoomEnabled() {
		return Utils.getSimplePref("prefPinchToZoom", false);
	}

	public static boolean isDoubleTapToZoomEnabled() {
		return Utils.getSimplePref("prefDoubleTapToZoom", false);
	}

	public static boolean isLockOrientationEnabled() {
		return Utils.getSimplePref("prefLockOrientation", false);
	}

	public static boolean isDealAnimationEnabled() {
		return Utils.getSimplePref("prefDealAnimation", true);
	}

	public static boolean isAutoplayHintEnabled() {
		return Utils.getSimplePref("prefAutoplayHint", true);
	}

	public static boolean isAutoplayToWinEnabled() {
		return Utils.getSimplePref("prefAutoplayToWin", false);
	}

	public static boolean isWinningAnimationEnabled() {
		return Utils.getSimplePref("prefWinningAnimation", true);
	}

	public static boolean isWinningSoundsEnabled() {
		// Gives false whenever sound is muted or the level is 0, whatever prefWinningSounds holds;
		// only otherwise is that pref read, falling back to true.
		return isSoundEnabled() && getSoundLevel() != 0 ? Utils.getSimplePref("prefWinningSounds", true) : false;
	}

	public static boolean isShowScoreEnabled() {
		return Utils.getSimplePref("prefShowScore", true);
	}

	public static boolean isShowTimeEnabled() {
		return Utils.getSimplePref("prefShowTime", true);
	}

	public static boolean isShowMovesEnabled() {
		return Utils.getSimplePref("prefShowMoves", true);
	}

	public static boolean isShowStockEnabled() {
		return Utils.getSimplePref("prefShowStock", true);
	}

	public static boolean isShowIconLabelsEnabled() {
		return Utils.getSimplePref("prefShowIconLabels", true);
	}

	public static boolean isLongPressHidesToolbarEnabled() {
		return Utils.getSimplePref("prefLongPressHidesToolbar", false);
	}

	public static boolean isToolbarHidden() {
		return Utils.getSimplePref("prefToolbarHidden", false);
	}

	public static void setToolbarHidden(boolean hidden) {
		Utils.setSimplePref("prefToolbarHidden", hidden);
	}

	public static boolean isStatusBarEnabled() {
		return Utils.getSimplePref("prefStatusBar", false);
	}

	public static boolean isSwapUndoAndInfoEnabled() {
		return Utils.getSimplePref("prefSwapUndoAndInfo", false);
	}

	public static boolean isIllegalMoveAnimationEnabled() {
		return Utils.getSimplePref("prefIllegalMoveAnim", true);
	}

	public static boolean isIllegalMoveSoundEnabled() {
		return Utils.getSimplePref("prefIllegalMoveSound", true);
	}

	public static boolean isStreakProtectorEnabled() {
		return Utils.getSimplePref("prefStreakProtector", true);
	}

	public static int getHintDelay() {
		// Scales the stored value by 60/100 in integer arithmetic, multiplying first; the fallback
		// 17 gives 1020 / 100 = 10.
		return Utils.getSimplePref("prefHintDelay", 17) * 60 / 100;
	}

	public static int getCardCornerRadius() {
		// Computed once per process: 5 when QuabetraApp.isAmazon() is true, else 10.
		if (_corner_radius == -1)
			_corner_radius = QuabetraApp.isAmazon() ? 5 : 10;
		return _corner_radius;
	}

	public static boolean syncPlayerStatsEnabled() {
		return Utils.getSimplePref("prefSyncStatsEnabled", true);
	}

	public static String getPendingEmailAddress() {
		// An empty string is the fallback when no address has been stored.
		return Utils.getSimplePref("prefPendingEmail", "");
	}

	public static void setPendingEmailAddress(String val) {
		Utils.setSimplePref("prefPendingEmail", val);
	}

	public static String getMatchPlayEmailAddress() {
		return Utils.getSimplePref("prefPlayerEmail", "");
	}

	public static void setMatchPlayEmailAddress(String val) {
		Utils.setSimplePref("prefPlayerEmail", val);
	}

	public static boolean isEmailVerified() {
		return Utils.getSimplePref("prefEmailVerified", false);
	}

	public static void setEmailVerified(boolean val) {
		Utils.setSimplePref("prefEmailVerified", val);
	}

	/**
	 * The value is stored before the broadcast goes out, so a receiver that reads the pref sees
	 * the new value; booleans travel as "true" or "false".
	 */
	public static void notifyChange(String key, boolean newval) {
		Utils.setSimplePref(key, newval);
		Intent i = new Intent(ACTION_SETTINGS_CHANGED);
		i.putExtra(INTENT_EXTRA_SETTING_NAME, key);
		i.putExtra(INTENT_EXTRA_SETTING_VALUE, Boolean.toString(newval));
		QuabetraApp.getAppContext().sendBroadcast(i);
	}

	/**
	 * Same store-then-broadcast order as the boolean overload, with the number sent as its decimal
	 * text.
	 */
	public static void notifyChange(String key, int newval) {
		Utils.setSimplePref(key, newval);
		Intent i = new Intent(ACTION_SETTINGS_CHANGED);
		i.putExtra(INTENT_EXTRA_SETTING_NAME, key);
		i.putExtra(INTENT_EXTRA_SETTING_VALUE, Integer.toString(newval));
		QuabetraApp.getAppContext().sendBroadcast(i);
	}

	/**
	 * The string is stored and sent as is, with no conversion.
	 */
	public static void notifyChange(String key, String newval) {
		Utils.setSimplePref(key, newval);
		Intent i = new Intent(ACTION_SETTINGS_CHANGED);
		i.putExtra(INTENT_EXTRA_SETTING_NAME, key);
		i.putExtra(INTENT_EXTRA_SETTING_VALUE, newval);
		QuabetraApp.getAppContext().sendBroadcast(i);
	}

}
