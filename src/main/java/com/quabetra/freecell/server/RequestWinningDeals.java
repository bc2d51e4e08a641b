package com.quabetra.freecell.server;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.data.WinningDealsCache;

import java.nio.ByteBuffer;

/**
 * Fetches the next winning deals of a game type, after the last one fetched, and makes them the
 * deals to play.
 */
public class RequestWinningDeals extends ServerBase {
    private static final int RECORD_SIZE = 138;

    private final int mGameType;

    public RequestWinningDeals(int gameType, HttpRequestListener listener) {
        super(listener);
        mGameType = gameType;
        addParam("gameType", gameType);
        addParam("count", Preferences.getNumDeals());
        addParam("after", Utils.getSimplePref(lastDealPref(), 0));
    }

    private String lastDealPref() {
        return "winningdeal-last-" + mGameType;
    }

    @Override
    protected String getPath() {
        return "v1/deals";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        if (body.length < RECORD_SIZE) {
            throw new IllegalStateException("No winning deals were sent.");
        }
        WinningDealsCache deals = WinningDealsCache.getTempInstance(mGameType);
        deals.parseResponse(body, Debugging.Enabled);
        deals.save(body);
        Utils.setSimplePref("winningdeal-index-" + mGameType, 0);
        // A record's deal id follows its 2-byte version.
        int count = body.length / RECORD_SIZE;
        Utils.setSimplePref(lastDealPref(), ByteBuffer.wrap(body).getInt((count - 1) * RECORD_SIZE + 2));
    }
}
