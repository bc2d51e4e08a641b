package com.quabetra.freecell.server;

/**
 * Deletes the server's statistics of every game type.
 */
public class RemoveAllSolitaireStats extends ServerBase {

    public RemoveAllSolitaireStats(HttpRequestListener listener) {
        super(listener);
    }

    @Override
    protected String getPath() {
        return "v1/stats/delete-all";
    }
}
