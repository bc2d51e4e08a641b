/*
 * Holds one GameItem for each playable game type and keeps all their stats as a single JSON object
 * in the cache file. The first getInstance call builds the items and loads the saved stats into
 * them. write serialises every item under its game type's number and overwrites the file. Because
 * the file is JSON, onParseLoadedBytes is overridden and getParser returns null.
 */
package com.quabetra.freecell.data;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The playable game types and their statistics, kept as JSON in gamelist.json.
 */
public class GameListCache extends DataCache {

    private static GameListCache _SingleInstance = null;
    private static final Object mLock = new Object();

    private final ArrayList<GameItem> mItems = new ArrayList<>();

    private GameListCache() {
        // The list is fixed here: only these two types get stats loaded, saved or found by
        // getItemFromGameType.
        mItems.add(new GameItem(Constants.GAME_FREECELL));
        mItems.add(new GameItem(Constants.GAME_FREECELLEASY));
    }

    public static GameListCache getInstance() {
        // The lock makes creation and loading happen once even when several threads ask at the
        // same time; every later call returns the same instance.
        synchronized (mLock) {
            if (_SingleInstance == null) {
                _SingleInstance = new GameListCache();
                _SingleInstance.LoadFromCache();
            }
            return _SingleInstance;
        }
    }

    /**
     * Returns null for a type that is not played here.
     */
    public GameItem getItemFromGameType(int gameType) {
        for (GameItem item : mItems) {
            if (item.getGameType() == gameType) {
                return item;
            }
        }
        return null;
    }

    public List<GameItem> getItems() {
        // The caller gets the same list, so changing it changes what write saves.
        return mItems;
    }

    public void clearAllStats() {
        for (GameItem item : mItems) {
            item.getStats().reset(false);
        }
        write();
    }

    public void write() {
        try {
            JSONObject json = new JSONObject();
            for (GameItem item : mItems) {
                // Keys are the type numbers as decimal text, the same keys onParseLoadedBytes
                // looks up.
                json.put(Integer.toString(item.getGameType()), item.getStats().toJSON());
            }
            save(json.toString().getBytes());
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    @Override
    protected void onParseLoadedBytes(byte[] content) {
        try {
            JSONObject json = new JSONObject(new String(content));
            for (GameItem item : mItems) {
                // A type missing from the file keeps its fresh stats, and keys for types not in
                // mItems are ignored.
                JSONObject stats = json.optJSONObject(Integer.toString(item.getGameType()));
                if (stats != null) {
                    // save is false, so loading does not write the file back straight away.
                    item.getStats().fromJSON(stats, false);
                }
            }
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    @Override
    public DefaultHandler getParser() {
        return null;
    }

    @Override
    public void onContentParsed(Object content) {
    }

    @Override
    protected String TAG() {
        return "GameListCache";
    }

    @Override
    protected String getFilename() {
        return "gamelist.json";
    }
}
