/*
 * Holds the game being played in one process-wide instance, so other code can reach it without
 * passing it along. It is a plain field with no locking, set and read through the accessors.
 */
package com.quabetra.freecell.data;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.game.Game;

/**
 * Holds the game being played. It must be set before any card of that game is made.
 */
public class GameCache {

    private static final GameCache _SingleInstance = new GameCache();

    private Game mActiveGame;

    public static GameCache getInstance() {
        return _SingleInstance;
    }

    public Game getActiveGame() {
        return mActiveGame;
    }

    public void setActiveGame(Game game) {
        mActiveGame = game;
    }

    /**
     * The active game's type, or FreeCell while no game is active.
     */
    public int getActiveGameType() {
        return mActiveGame != null ? mActiveGame.getGameType() : Constants.GAME_FREECELL;
    }
}
