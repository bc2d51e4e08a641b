package com.quabetra.freecell.game;

public class GameFactory {


    /**
     * @note Creates the game for the given type, or null if the type is unknown.
     */
    public static Game gameFromType(int type) {

        // Unknown types give null, so callers must check the result.
        Game g = null;

        switch (type) {
            case 8: g = new FreeCell(); break;
            case 36: g = new FreeCellEasy(); break;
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
            case 8:
            case 36:
                valid = true;
                break;
        }
        return valid;
    }
}
