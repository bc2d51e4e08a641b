/*
 * Asks v1/deals/record for the records of one deal, identified by game type and deal id. It copies
 * four numbers from the reply into public fields for the listener to read.
 */
package com.quabetra.freecell.server;

import org.json.JSONObject;

/**
 * Fetches the best results that players reached on one winning deal.
 */
public class GetDealRecord extends ServerBase {
    public int mHighestWinningScore;
    public int mHighestWinningAltScore;
    public int mFewestWinningMoves;
    public int mShortestWinningTime;

    public GetDealRecord(int gameType, int dealId, HttpRequestListener listener) {
        super(listener);
        addParam("gameType", gameType);
        addParam("dealId", dealId);
    }

    @Override
    protected String getPath() {
        return "v1/deals/record";
    }

    @Override
    protected void onResponse(byte[] body) throws Exception {
        JSONObject json = toJSON(body);
        // getInt throws on a missing key, so every field after the first missing one keeps its
        // earlier value, which is 0 for a new request.
        mHighestWinningScore = json.getInt("highestWinningScore");
        mHighestWinningAltScore = json.getInt("highestWinningAltScore");
        mFewestWinningMoves = json.getInt("fewestWinningMoves");
        mShortestWinningTime = json.getInt("shortestWinningTime");
    }
}
