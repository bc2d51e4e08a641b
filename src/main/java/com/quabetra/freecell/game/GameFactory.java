package com.quabetra.freecell.game;

import com.quabetra.freecell.Constants;

public class GameFactory {


    /**
     * @note Creates the game for the given type, or null if the type is unknown.
     */
    public static Game gameFromType(int type) {

        // Unknown types give null, so callers must check the result.
        Game g = null;

        switch (type) {
            case Constants.GAME_FREECELL: g = new FreeCell(); break;
            case Constants.GAME_FREECELLEASY: g = new FreeCellEasy(); break;
        }

        return g;
    }


    /**
     * @note Returns true if the type is one of the supported game types.
     */
    public static boolean isValidGameType(int type) {
        // Keep these cases in step with gameFromType.
        boolean valid = false;
        switch (type) {
            case Constants.GAME_FREECELL:
            case Constants.GAME_FREECELLEASY:
                valid = true;
                break;
        }
        return valid;
    }
}
