/*
 * Asks v1/stats/get for one game type's stats by its file name and keeps the reply's stats object,
 * whose keys are those GameStats.fromJSON reads.
 */
package com.quabetra.freecell.server;

import com.quabetra.freecell.game.Game;

import org.json.JSONObject;

/**
 * Fetches the server's statistics of one game type.
 */
public class GetSolitaireStats extends ServerBase {
    private JSONObject mStats;

    public GetSolitaireStats(int gameType, HttpRequestListener listener) {
        super(listener);
        addParam("gameName", Game.getGameFileNameFromType(gameType));
    }

    @Override
    protected String getPath() {
        return "v1/stats/get";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        // optJSONObject gives null instead of throwing when "stats" is absent or is not an object.
        mStats = toJSON(body).optJSONObject("stats");
    }

    /**
     * Null when the server holds nothing for this player and game.
     */
    public JSONObject getGameStats() {
        return mStats;
    }
}
