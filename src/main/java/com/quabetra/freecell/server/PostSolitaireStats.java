package com.quabetra.freecell.server;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.data.GameItem;
import com.quabetra.freecell.data.GameListCache;
import com.quabetra.freecell.game.Game;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the statistics of every game type, which the server then keeps counting from.
 */
public class PostSolitaireStats extends ServerBase {

    public PostSolitaireStats(HttpRequestListener listener) {
        super(listener);
        JSONObject stats = new JSONObject();
        try {
            for (GameItem item : GameListCache.getInstance().getItems()) {
                stats.put(Game.getGameFileNameFromType(item.getGameType()), item.getStats().toJSON());
            }
        } catch (JSONException e) {
            Debugging.reportError(e);
        }
        addParam("json", stats.toString());
    }

    @Override
    protected String getPath() {
        return "v1/stats";
    }
}
