/*
 * Holds downloaded winning deals for one game type and hands them out one at a time. getInstance
 * keeps one shared instance for the most recently requested game type, building and loading a new
 * one whenever the type changes; getTempInstance returns an unshared, unloaded one. getNextDeal
 * walks the list with a per-game-type index stored in preferences and starts background requests
 * when the list runs out. Responses arrive as consecutive 138-byte records that onParseLoadedBytes
 * turns into WinningDeal items.
 */
package com.quabetra.freecell.data;

import android.util.Log;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.server.HttpRequestListener;
import com.quabetra.freecell.server.RequestDealConfig;
import com.quabetra.freecell.server.RequestWinningDeals;
import com.quabetra.freecell.server.ServerBase;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WinningDealsCache extends DataCache {

  private static WinningDealsCache _SingleInstance = null;
  private static final Object mLock = new Object();
  private static int mCurGameType = 0;
  private int mGameType = 0;
  private final ArrayList<WinningDeal> mItems = new ArrayList<>();
  private boolean logParsedItems = false;

  private WinningDealsCache() {
  }

  private WinningDealsCache(int gameType) {
    mGameType = gameType;
  }

  public static WinningDealsCache getTempInstance(int gameType) {
    return new WinningDealsCache(gameType);
  }

  public static WinningDealsCache getInstance(int gameType) {
    synchronized (mLock) {
      if (_SingleInstance == null || gameType != mCurGameType) {

        WinningDealsCache instance = new WinningDealsCache(gameType);
        instance.LoadFromCache();

        _SingleInstance = instance;
        WinningDealsCache.mCurGameType = gameType;
      }

      return _SingleInstance;
    }
  }

  @Override
  protected String getFilename() {
    return "winningdeals-" + mGameType + ".dat";
  }

  /**
   * After saving, this instance becomes the shared one only if its game type is still current, so
   * a saved temp instance for that type replaces the loaded one.
   */
  @Override
  protected void onSaveInstance() {
    synchronized (mLock) {
      if (_SingleInstance != null && mGameType == mCurGameType) {
        _SingleInstance = this;
      }
    }
  }

  /**
   * Does nothing when already empty. Otherwise it sets the stored index to -1, which getNextDeal
   * treats as out of range, and deletes the cache file.
   */
  public void clear() {
    Debugging.d(TAG(), "clear cache");

    if (mItems.size() > 0) {
      String indexPref = "winningdeal-index-" + mGameType;

      Utils.setSimplePref(indexPref, -1);
      mItems.clear();

      delete();
    }
  }

  public boolean hasWinningDeals() {
    return mItems.size() != 0;
  }

  /**
   * Example with 3 items: stored index 2 returns the third deal, stores 3 and starts a fetch; the
   * next call sees 3, returns null and requests deals again.
   */
  public WinningDeal getNextDeal() {
    WinningDeal deal = null;

    String indexPref = "winningdeal-index-" + mGameType;

    int index = Utils.getSimplePref(indexPref, 0);

    if (index >= 0 && index < mItems.size()) {
      deal = mItems.get(index);
      //save next index to preferences
      Utils.setSimplePref(indexPref, index + 1);

      // The fetch starts as the last deal is handed out, before the list is exhausted.
      if (index == mItems.size() - 1) {
        //look for more winning deals
        new Thread(new RequestWinningDeals(mGameType, null)).start();
      }

    } else {
      if (Debugging.Enabled) {
        Log.e(TAG(), "getNextDeal() invalid index.");
      }

      long now = System.currentTimeMillis();

      long last_config = Utils.getSimplePref("last-deal-config", 0L);

      int winningdeal_ttl = Preferences.getWinningDealsTtl();

      // The deal config is fetched first when it was never fetched (0) or is older than the TTL,
      // and winning deals are requested only if that succeeds; otherwise deals are requested
      // directly.
      if (last_config == 0 ||
              last_config + winningdeal_ttl < now) {

        new Thread(new RequestDealConfig(new HttpRequestListener() {

          @Override
          public void onStartProgress(ServerBase task) {
          }

          @Override
          public void onFinishedProgress(ServerBase task, int statuscode) {
            if (task.isResponseError()) {
              return;
            }

            new Thread(new RequestWinningDeals(mGameType, null)).start();
          }
        })).start();

      } else {
        new Thread(new RequestWinningDeals(mGameType, null)).start();
      }
    }

    return deal;
  }

  public void parseResponse(byte[] content, boolean debug)
          throws ParserConfigurationException, SAXException, IOException {
    logParsedItems = debug;
    onParseLoadedBytes(content);
  }

  /**
   * Returns null because this cache's data is binary, not XML.
   */
  @Override
  public DefaultHandler getParser() {
    //binary data is parsed in onParseLoadedBytes
    return null;
  }

  @Override
  public void onContentParsed(Object content) {
  }

  /**
   * The record count comes from preferences, not the content length; record i starts at offset 138
   * * i. Short content throws partway, the exception is reported rather than rethrown, and deals
   * parsed before it stay. New deals are appended to those already held.
   */
  @Override
  protected void onParseLoadedBytes(byte[] content)
          throws ParserConfigurationException, SAXException, IOException {
    int num_deals = Preferences.getNumDeals();

    try {
      int offset = 0;
      // One buffer can be reused because fromByteArray copies every field and the signature out of
      // it.
      byte[] item_data = new byte[138];

      for (int i = 0; i < num_deals; ++i) {
        //copy data for current deal
        for (int j = 0; j < 138; j++, offset++) {
          item_data[j] = content[offset];
        }

        WinningDeal item = WinningDeal.fromByteArray(item_data);
        mItems.add(item);

        if (logParsedItems) {
          Debugging.d(TAG(), item.toString());
        }
      }

    } catch (Exception e) {
      Debugging.reportError(e);
    }
  }

  @Override
  protected String TAG() {
    return "WinningDealsCache";
  }
}
