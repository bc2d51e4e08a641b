package com.quabetra.freecell.server;

/**
 * Posts finished games, as the JSON that SyncManager builds.
 */
public class PostSolitaireGames extends ServerBase {

    public PostSolitaireGames(String json, HttpRequestListener listener) {
        super(listener);
        addParam("json", json);
    }

    @Override
    protected String getPath() {
        return "v1/games";
    }
}
