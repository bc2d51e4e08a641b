/*
 * Pairs a game type with its own GameStats and offers readers that turn absent or malformed XML
 * attribute values into defaults instead of exceptions.
 */
package com.quabetra.freecell.data;

import org.xml.sax.Attributes;

/**
 * One game type and its statistics, with the lenient attribute readers the XML handlers use.
 */
public class GameItem {

    private final int mGameType;
    /**
     * Created with the item and never replaced, so the object returned by getStats always belongs
     * to this item.
     */
    private final GameStats mStats = new GameStats();

    public GameItem(int gameType) {
        mGameType = gameType;
    }

    public int getGameType() {
        return mGameType;
    }

    public GameStats getStats() {
        return mStats;
    }

    /**
     * A missing or non-numeric attribute gives 0.
     */
    public static int getInt(Attributes attributes, String name) {
        try {
            // getValue gives null for a missing attribute, parseInt then throws, and the catch
            // returns 0; text such as "12a" also gives 0.
            return Integer.parseInt(attributes.getValue(name));
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLong(Attributes attributes, String name) {
        try {
            // Same rule as getInt: a missing value, a non-numeric one or one outside the long
            // range gives 0.
            return Long.parseLong(attributes.getValue(name));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A missing attribute gives "".
     */
    public static String getString(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        return value != null ? value : "";
    }

    public static boolean getBoolean(Attributes attributes, String name) {
        // Only "true", in any letter case, gives true; a missing attribute or any other text gives
        // false.
        return Boolean.parseBoolean(attributes.getValue(name));
    }
}
