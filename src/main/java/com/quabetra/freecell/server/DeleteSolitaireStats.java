/*
 * Sends the game's file name, from Game.getGameFileNameFromType, to v1/stats/delete. It does not
 * override onResponse and reads nothing from the reply.
 */
package com.quabetra.freecell.server;

import com.quabetra.freecell.game.Game;

/**
 * Deletes the server's statistics of one game type.
 */
public class DeleteSolitaireStats extends ServerBase {

    public DeleteSolitaireStats(int gameType, HttpRequestListener listener) {
        super(listener);
        addParam("gameName", Game.getGameFileNameFromType(gameType));
    }

    @Override
    protected String getPath() {
        return "v1/stats/delete";
    }
}
