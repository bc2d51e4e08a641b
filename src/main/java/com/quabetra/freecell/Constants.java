/*
 * Shared string keys and numeric codes that activities, broadcasts and the game table use to pass
 * values and lay out the board. The layout sizes are computed once, in density-independent pixels,
 * when the class is first loaded.
 */
package com.quabetra.freecell;

public class Constants {

    /**
     * Keys for Intent extras; sender and receiver must use the same constant, because a mismatched
     * key simply reads back as absent.
     */
    public static final String INTENT_EXTRA_GAMETYPE = "gametype";
    public static final String INTENT_EXTRA_TITLE = "title";
    public static final String INTENT_EXTRA_MESSAGE = "message";
    public static final String INTENT_EXTRA_BUTTON1_TEXT = "button1-text";
    public static final String INTENT_EXTRA_BUTTON2_TEXT = "button2-text";
    public static final String INTENT_EXTRA_FILENAME = "filename";
    public static final String INTENT_EXTRA_SHOW_SPINNER = "show-spinner";
    public static final String INTENT_EXTRA_WIDTH = "width";
    public static final String INTENT_EXTRA_HEIGHT = "height";
    public static final String INTENT_EXTRA_BUTTON1_WIDTH = "button1-width";
    public static final String INTENT_EXTRA_BUTTON2_WIDTH = "button2-width";
    public static final String INTENT_EXTRA_GAMEITEM = "gameitem";

    /**
     * Broadcast action names; ACTION_CARD_MOVED is sent by QuabetraApp.initializeCardHints when
     * autoplay hints or autoplay to win is enabled.
     */
    public static final String ACTION_CARD_MOVED = "com.quabetra.freecell.card_moved";
    /**
     * Further broadcast actions; each carries the package name as a prefix, and a receiver matches
     * on the exact string.
     */
    public static final String ACTION_SHOW_RULES = "com.quabetra.freecell.show_rules";
    public static final String ACTION_START_IAP = "com.quabetra.freecell.start_iap";
    public static final String ACTION_DEALS_LOADED = "com.quabetra.freecell.dealsloaded";
    public static final String ACTION_UPDATE_BKGND_COLOR = "com.quabetra.freecell.update_bkgnd_color";
    public static final String ACTION_DEAL_PREVIEW = "com.quabetra.freecell.dealpreview";
    public static final String ACTION_SHOW_TUTORIAL = "com.quabetra.freecell.show_tutorial";
    public static final String ACTION_START_GAME = "com.quabetra.freecell.start_game";
    public static final String ACTION_STATUS_UPDATED = "com.quabetra.freecell.status_updated";
    public static final String ACTION_START_NEW_GAME = "com.quabetra.freecell.start_new_game";
    public static final String ACTION_POPUP_CLOSED = "com.quabetra.freecell.popup_closed";
    public static final String ACTION_REPLAY_GAME = "com.quabetra.freecell.replay_game";
    public static final String ACTION_LOAD_RANDOM_DEAL = "com.quabetra.freecell.random_deal";

    // Game types
    public static final int GAME_FREECELL = 8;
    /**
     * The codes are not contiguous, so treat them as identifiers, not as indexes or ranges.
     */
    public static final int GAME_FREECELLEASY = 36;
    public static final int GAME_KLONDIKE1 = 10;
    public static final int GAME_KLONDIKE3 = 11;

    /**
     * These are not final: each is evaluated through Utils.getDIP when Constants loads, so the
     * pixel values follow the device density at that moment, and they can also be reassigned at
     * runtime.
     */
    public static int GAME_TABLE_TOP_BUFFER = Utils.getDIP(24.0);
    public static int GAME_TABLE_LEFT_BUFFER = Utils.getDIP(2.0);
    /**
     * Unlike its neighbours, this is a raw pixel count with no density conversion.
     */
    public static int GAME_TABLE_PORTRAIT_MARGIN = 0;
    public static int STACK_SPACING = Utils.getDIP(8.0);
    /**
     * A 40 by 60 dip card keeps a 2:3 width-to-height ratio before conversion.
     */
    public static int CARDCLASS_WIDTH = Utils.getDIP(40.0);
    public static int CARDCLASS_HEIGHT = Utils.getDIP(60.0);


}
