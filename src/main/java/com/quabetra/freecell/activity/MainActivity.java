/*
 * Runs one card game on the board. onCreate builds the game for the type in the launching intent,
 * restores a saved game or deals a random one, registers a receiver for the app's broadcasts and
 * shows first-run dialogs. Broadcasts go through onAction to dealing, status refresh, dialogs and
 * settings changes, while dialogs call back through the listener interfaces. newDeal replaces
 * mGame and hands it to GameCache, so handlers always read the field rather than holding a game.
 * Win checks wait until card animations finish, after each lifted finger and each autoplay.
 */
package com.quabetra.freecell.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.data.RandomDeal;
import com.quabetra.freecell.data.SyncManager;
import com.quabetra.freecell.data.WinningDeal;
import com.quabetra.freecell.data.WinningDealsCache;
import com.quabetra.freecell.fragments.BackgroundColor;
import com.quabetra.freecell.fragments.CanAutoplayToWin;
import com.quabetra.freecell.fragments.DealPreview;
import com.quabetra.freecell.fragments.GameRules;
import com.quabetra.freecell.fragments.GameStats;
import com.quabetra.freecell.fragments.LoadWinningDeals;
import com.quabetra.freecell.fragments.Message;
import com.quabetra.freecell.fragments.NewGame;
import com.quabetra.freecell.fragments.RestartGame;
import com.quabetra.freecell.fragments.Settings;
import com.quabetra.freecell.fragments.SyncStats;
import com.quabetra.freecell.fragments.Tutorial;
import com.quabetra.freecell.fragments.WhatsNew;
import com.quabetra.freecell.fragments.WinningStats;
import com.quabetra.freecell.fragments.YouWon;
import com.quabetra.freecell.game.Deck;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.game.GameFactory;
import com.quabetra.freecell.helper.AnimationCompleteListener;
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.GetDealRecord;
import com.quabetra.freecell.server.ServerBase;
import com.quabetra.freecell.view.GameBoard;

import java.util.Random;

import billingstub.Store;

/**
 * The card table: a toolbar with the game's commands and a status line, over the game board. It
 * deals and restores games, and answers the broadcasts and dialogs of the game.
 */
public class MainActivity extends AbsBaseActivity implements NewGame.NewGameListener,
        RestartGame.RestartGameListener, Settings.SettingsListener, DealPreview.DealPreviewListener,
        Message.MessageButtonListener {

    /**
     * Passed to the autoplay-to-win dialog in its arguments; onButtonClicked compares against it
     * to know which question was answered.
     */
    private static final int REQUEST_AUTOPLAY_TO_WIN = 1;
    /**
     * Turned into pixels by getToolbarHeight and handed to the app class before the game lays out.
     */
    private static final int TOOLBAR_HEIGHT_DP = 60;

    /**
     * Every action onAction handles; one missing here never arrives, and one added here without a
     * case in onAction is ignored.
     */
    private static final String[] ACTIONS = {
            Constants.ACTION_START_GAME, Constants.ACTION_STATUS_UPDATED, Constants.ACTION_CARD_MOVED,
            Constants.ACTION_DEAL_PREVIEW, Constants.ACTION_SHOW_RULES, Constants.ACTION_SHOW_TUTORIAL,
            Constants.ACTION_START_NEW_GAME, Constants.ACTION_DEALS_LOADED, Constants.ACTION_LOAD_RANDOM_DEAL,
            Constants.ACTION_REPLAY_GAME, Constants.ACTION_UPDATE_BKGND_COLOR, Preferences.ACTION_SETTINGS_CHANGED,
            Constants.ACTION_POPUP_CLOSED, Constants.ACTION_START_IAP};

    /**
     * Fixed at creation: every deal in this activity builds a game of this type.
     */
    private int mGameType;
    private Game mGame;
    private GameBoard mBoard;
    private View mToolbar;
    private TextView mStatus;
    /** A deal made while a popup was open, whose preview waits for the popup to close. */
    private boolean mPreviewOwed;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAction(intent);
        }
    };

    /**
     * Queued with the app class's animation-complete listeners, so the win is checked only after
     * the moved cards settle.
     */
    private final AnimationCompleteListener mCheckForWin = () -> {
        if (mGame.checkForWin(true)) {
            show(new YouWon(), null);
        }
    };

    private final Runnable mClock = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms so the time shown ticks once a second; onResume starts
            // it and onPause removes it, so it ticks only while resumed.
            updateStatus();
            QuabetraApp.postRunnable(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.toolbar);
        mStatus = findViewById(R.id.status);
        mBoard = findViewById(R.id.gameboard);
        // The board and toolbar height go to the app class before any game lays out stacks.
        QuabetraApp.setGameBoard(mBoard);
        QuabetraApp.setToolbarHeight(getToolbarHeight());
        // Returning false when the long-press setting is off leaves the long press unconsumed.
        mBoard.setOnLongClickListener(v -> toggleToolbar());

        findViewById(R.id.new_deal).setOnClickListener(v -> show(new NewGame(), null));
        findViewById(R.id.restart).setOnClickListener(v -> show(new RestartGame(), null));
        findViewById(R.id.undo).setOnClickListener(v -> {
            // Undo can change which buttons apply and which hints are due, so both are refreshed
            // after it.
            mGame.undoLastMove(this);
            updateToolbar();
            QuabetraApp.initializeCardHints();
        });
        // The info dialog matches the deal kind; dealArguments adds the winning deal only for that
        // kind.
        findViewById(R.id.info).setOnClickListener(v -> show(mGame.isWinningDeal()
                ? new com.quabetra.freecell.fragments.WinningDeal()
                : new com.quabetra.freecell.fragments.RandomDeal(), dealArguments()));
        findViewById(R.id.autoplay).setOnClickListener(v -> autoplay());
        findViewById(R.id.stats).setOnClickListener(v -> show(new GameStats(), null));
        findViewById(R.id.settings).setOnClickListener(v -> show(new Settings(), null));

        // A missing or unknown game type falls back to FreeCell.
        mGameType = getIntent().getIntExtra(Constants.INTENT_EXTRA_GAMETYPE, Constants.GAME_FREECELL);
        if (!GameFactory.isValidGameType(mGameType)) {
            mGameType = Constants.GAME_FREECELL;
        }
        mGame = GameFactory.gameFromType(mGameType);
        GameCache.getInstance().setActiveGame(mGame);
        // Board constants are sized for this game's column count and then scaled by the size
        // setting, before layoutGame places the stacks.
        GameBoard.initializeConstants(mGame.getNumTableColumns());
        GameBoard.scaleConstants(Preferences.getScaleFactor());
        mGame.layoutGame();
        if (mGame.isGameSaved()) {
            // A saved game is restored at once, without waiting for the board's size.
            mGame.restoreGame(this);
        } else {
            // Dealt once the board has its size, which the cards' move times are measured by.
            mBoard.post(() -> mGame.loadDeck(this, new RandomDeal(this, mGame)));
        }
        // Present only when the activity is being re-created, as after rotation.
        if (savedInstanceState != null) {
            mBoard.restoreInstanceState(savedInstanceState);
        }

        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // Registered before any deal starts, so broadcasts from the first deal are not missed.
        registerReceiver(mReceiver, filter);

        updateBackground();
        applyScreenSettings();
        updateToolbar();

        QuabetraApp.checkEuUser(null);
        QuabetraApp.initializeFabricFlurry();
        if (SyncManager.getInstance().needsSync()) {
            SyncManager.getInstance().syncGamesToServer();
        }

        // Only on a fresh start, so re-creation after rotation shows nothing again. The tutorial
        // comes on every fresh start while welcome-shown is false; the what's-new flag is set
        // before its dialog, so that one shows once and never on the same launch as the tutorial.
        if (savedInstanceState == null) {
            if (!Utils.getSimplePref("welcome-shown", false)) {
                show(new Tutorial(), null);
            } else if (!Utils.getSimplePref("whatsnew-shown-30", false)) {
                Utils.setSimplePref("whatsnew-shown-30", true);
                show(new WhatsNew(), null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuabetraApp.setGameActive(true);
        // The game resumes before the clock is posted, so the first tick reads running time.
        mGame.resumeGame();
        QuabetraApp.initializeCardHints();
        QuabetraApp.postRunnable(mClock);
        // When the board reports an interrupted animation it is reset and the stats dialog shown
        // in its place.
        if (mBoard.animationInterrupted()) {
            mBoard.reset();
            show(new WinningStats(), null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume step for step, so the clock and hints stop while the game is hidden.
        mGame.pauseGame();
        mBoard.onPause();
        QuabetraApp.setGameActive(false);
        QuabetraApp.cancelCardHints();
        QuabetraApp.removeRunnable(mClock);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mBoard.saveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no broadcast reaches a destroyed activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * A lifted finger may have moved cards: once they stop, see whether the game is won.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a lifted finger queues the check; the event itself is always passed on unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            QuabetraApp.addAnimationCompleteListener(mCheckForWin);
        }
        return super.dispatchTouchEvent(event);
    }

    public int getToolbarHeight() {
        return Utils.getDIP(TOOLBAR_HEIGHT_DP);
    }

    private void onAction(Intent intent) {
        // An action with no case here falls through the switch and is ignored.
        switch (intent.getAction()) {
            case Constants.ACTION_START_GAME:
                mGame.startGame();
                break;
            case Constants.ACTION_STATUS_UPDATED:
                updateStatus();
                break;
            case Constants.ACTION_CARD_MOVED:
                onCardMoved();
                break;
            case Constants.ACTION_DEAL_PREVIEW:
                show(new DealPreview(), dealArguments());
                break;
            case Constants.ACTION_SHOW_RULES:
                Bundle args = new Bundle();
                args.putString(Constants.INTENT_EXTRA_TITLE, mGame.getDesc());
                // The rules page is chosen by the game type's file name in lower case under
                // html/rules.
                args.putString(Constants.INTENT_EXTRA_FILENAME, "html/rules/" + Game.getGameFileNameFromType(mGameType).toLowerCase() + ".html");
                show(new GameRules(), args);
                break;
            case Constants.ACTION_SHOW_TUTORIAL:
                show(new Tutorial(), null);
                break;
            case Constants.ACTION_START_NEW_GAME:
            // Both start a deal with winning deals allowed; the percentage is rolled again, so
            // deals just loaded are used only if the new roll picks one.
            case Constants.ACTION_DEALS_LOADED:
                newDeal(false);
                break;
            case Constants.ACTION_LOAD_RANDOM_DEAL:
                // true skips the winning-deal roll and always deals random.
                newDeal(true);
                break;
            case Constants.ACTION_REPLAY_GAME:
                mGame.replayGame(this);
                break;
            case Constants.ACTION_UPDATE_BKGND_COLOR:
                updateBackground();
                break;
            case Preferences.ACTION_SETTINGS_CHANGED:
                onSettingChanged(intent.getStringExtra(Preferences.INTENT_EXTRA_SETTING_NAME));
                break;
            case Constants.ACTION_POPUP_CLOSED:
                if (mPreviewOwed) {
                    mPreviewOwed = false;
                    // The preview still depends on the game's preview setting at the moment it
                    // fires, not when it was owed.
                    AnimationCompleteListener preview = () -> {
                        if (mGame.isDealPreviewEnabled()) {
                            show(new DealPreview(), dealArguments());
                        }
                    };
                    // Waits for running card animations, so the preview does not open over cards
                    // still moving; with none running it shows at once.
                    if (QuabetraApp.isAnimating()) {
                        QuabetraApp.addAnimationCompleteListener(preview);
                    } else {
                        preview.onAnimationComplete();
                    }
                }
                break;
            case Constants.ACTION_START_IAP:
                // The paid flag is set only when the purchase call reports success.
                if (Store.purchase(QuabetraApp.SKU_NO_ADS)) {
                    QuabetraApp.setIsPaid(true);
                }
                break;
        }
    }

    private void onCardMoved() {
        // Asks only for a running game with the setting on and no popup open, so the question
        // never stacks on another dialog. The toolbar is refreshed either way because a move
        // changes what undo and autoplay can do.
        if (!mGame.isEnded() && Preferences.isAutoplayToWinEnabled() && !Utils.isPopupOpen() && mGame.canAutoplayToWin()) {
            Bundle args = new Bundle();
            args.putInt("requestCode", REQUEST_AUTOPLAY_TO_WIN);
            args.putString(Constants.INTENT_EXTRA_TITLE, getString(R.string.autoplay_to_win_title));
            args.putString(Constants.INTENT_EXTRA_MESSAGE, getString(R.string.autoplay_to_win_message));
            args.putString(Constants.INTENT_EXTRA_BUTTON1_TEXT, getString(R.string.yes));
            args.putString(Constants.INTENT_EXTRA_BUTTON2_TEXT, getString(R.string.no));
            show(new CanAutoplayToWin(), args);
        }
        updateToolbar();
    }

    private void autoplay() {
        mGame.autoplay();
        // Queued after the autoplay call, so the win check sees the board once its moves have
        // animated.
        QuabetraApp.addAnimationCompleteListener(mCheckForWin);
    }

    /**
     * Deals the next game: a winning deal as often as the winning-deal setting asks, else a
     * random one. A started game that is given up counts as lost.
     */
    private void newDeal(boolean random) {
        Deck deck = null;
        // nextInt(100) yields 0 to 99, so a setting of 30 picks a winning deal on rolls 0 to 29,
        // 30 times in 100; 0 never does and 100 always does.
        if (!random && Preferences.areWinningDealsEnabled()
                && new Random().nextInt(100) < Preferences.getWinningDealPercentage()) {
            WinningDealsCache deals = WinningDealsCache.getInstance(mGameType);
            // An empty cache is filled by LoadWinningDeals alone, so that one download serves.
            deck = deals.hasWinningDeals() ? deals.getNextDeal() : null;
            // With no deal ready the current game is left as it was; ACTION_DEALS_LOADED calls
            // newDeal again.
            if (deck == null) {
                Bundle args = new Bundle();
                args.putInt(Constants.INTENT_EXTRA_GAMETYPE, mGameType);
                show(new LoadWinningDeals(), args);
                return;
            }
        }
        // Only a started, unfinished game is ended as a loss; an untouched deal is replaced
        // without endGame.
        if (mGame.isStarted() && !mGame.isEnded()) {
            mGame.endGame(false);
        }
        // A fresh game object each deal, handed to GameCache before dealing so other code reads
        // the new game.
        mGame = GameFactory.gameFromType(mGameType);
        GameCache.getInstance().setActiveGame(mGame);
        mGame.layoutGame();
        mGame.loadDeck(this, deck != null ? deck : new RandomDeal(this, mGame));
        // The game skips its deal preview while a popup is open; it comes when that one closes.
        mPreviewOwed = Utils.isPopupOpen();
        // The new game read the undo history of the last one, whose deletion may still be queued.
        mGame.deleteUndos();
        if (deck != null) {
            // The anonymous listener needs a final copy of deck.
            final Deck dealt = deck;
            // The deal's server record is fetched off the main thread; only a successful answer
            // updates the deck's stats, and on failure it keeps what it had.
            new Thread(new GetDealRecord(mGameType, deck.getDealId(), new SimpleHttpListener() {
                @Override
                public void onFinishedProgress(ServerBase server, int statusCode) {
                    if (server.isSuccess()) {
                        dealt.updateDealStats((GetDealRecord) server);
                    }
                }
            })).start();
        }
        updateToolbar();
    }

    private Bundle dealArguments() {
        Bundle args = new Bundle();
        // The deal dialogs read these two keys; "winning-deal" is present only for winning deals.
        args.putString("game-name", mGame.getDesc());
        if (mGame.isWinningDeal()) {
            args.putParcelable("winning-deal", (WinningDeal) mGame.getDeck());
        }
        return args;
    }

    private void show(DialogFragment dialog, Bundle args) {
        // args may be null; every dialog shares the tag "popup".
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "popup");
    }

    private void onSettingChanged(String name) {
        if ("prefCardSet".equals(name)) {
            mGame.updateCardSet(this);
        } else if (("prefTapToPlay" + mGameType).equals(name)) {
            mGame.updateTapToPlay();
        } else if ("prefReverseLayout".equals(name)) {
            mGame.setStackPositions(true);
        } else if ("prefHintDelay".equals(name)) {
            QuabetraApp.initializeCardHints();
        } else if ("prefLongPressHidesToolbar".equals(name) && !Preferences.isLongPressHidesToolbarEnabled()) {
            Preferences.setToolbarHidden(false);
        }
        // Any setting change, even one not matched above, reapplies screen flags and refreshes the
        // toolbar.
        applyScreenSettings();
        updateToolbar();
    }

    private boolean toggleToolbar() {
        if (!Preferences.isLongPressHidesToolbarEnabled()) {
            return false;
        }
        Preferences.setToolbarHidden(!Preferences.isToolbarHidden());
        applyScreenSettings();
        return true;
    }

    private void applyScreenSettings() {
        if (Preferences.isStatusBarEnabled()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // false: the orientation is locked only if the lock setting asks for it.
        Utils.updateOrientationLock(this, false);
        mToolbar.setVisibility(Preferences.isToolbarHidden() ? View.GONE : View.VISIBLE);
        // Fullscreen and toolbar visibility change the board's space, so it is laid out again.
        mBoard.requestLayout();
    }

    private void updateToolbar() {
        View undo = findViewById(R.id.undo);
        View info = findViewById(R.id.info);
        undo.setVisibility(mGame.isUndoDisabled() ? View.GONE : View.VISIBLE);
        // Undo comes before Info, unless the swap setting is on.
        boolean swap = Preferences.isSwapUndoAndInfoEnabled();
        View first = swap ? info : undo;
        ViewGroup buttons = (ViewGroup) undo.getParent();
        // Remove, then reinsert before the other: with [undo, info] and swap on, info is removed
        // leaving [undo], then added at undo's index 0, giving [info, undo]. Either starting order
        // ends right, so repeated calls keep it.
        buttons.removeView(first);
        buttons.addView(first, buttons.indexOfChild(swap ? undo : info));
        // The buttons' words are their descriptions, shown under the icons when the setting asks.
        boolean labels = Preferences.isShowIconLabelsEnabled();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Every child of the button bar is cast to TextView, so a child of another type would
            // throw here.
            TextView button = (TextView) buttons.getChildAt(i);
            // null text hides the label and leaves only the icon.
            button.setText(labels ? button.getContentDescription() : null);
        }
        // Shown only when the hint setting is on and the game has a move to autoplay.
        findViewById(R.id.autoplay).setVisibility(Preferences.isAutoplayHintEnabled() && mGame.canAutoplay() ? View.VISIBLE : View.GONE);
        updateStatus();
    }

    private void updateStatus() {
        StringBuilder status = new StringBuilder();
        if (Preferences.isShowScoreEnabled()) {
            // Parts are joined with three spaces and the end trimmed; with all three settings off
            // the status line is empty.
            status.append(getString(R.string.status_score, mGame.getScore())).append("   ");
        }
        if (Preferences.isShowMovesEnabled()) {
            status.append(getString(R.string.status_moves, mGame.getMoves())).append("   ");
        }
        if (Preferences.isShowTimeEnabled()) {
            // Elapsed time is in milliseconds: 125000 becomes 125 s, shown as "2:05".
            status.append(getString(R.string.status_time, Utils.formatTime(mGame.getTimeElapsed() / 1000)));
        }
        mStatus.setText(status.toString().trim());
    }

    /**
     * Colours the table from the background setting, darkened when that was chosen.
     */
    private void updateBackground() {
        TypedArray colors = getResources().obtainTypedArray(R.array.table_backgrounds);
        // The index is capped at the last colour, so an index past the end gives the last colour;
        // 0 is returned when the entry holds no colour.
        int color = colors.getColor(Math.min(Preferences.getBackgroundColorIndex(), colors.length() - 1), 0);
        colors.recycle();
        if (Utils.getSimplePref("darken-background", false)) {
            // Composites the fixed overlay colour over the chosen one; the result is what the
            // board shows.
            color = ColorUtils.compositeColors(0xA0000000, color);
        }
        findViewById(R.id.gameboard_container).setBackgroundColor(color);
    }

    @Override
    public void onStartNewGame() {
        newDeal(false);
    }

    @Override
    public void onRestartGame() {
        mGame.restartGame(this);
    }

    @Override
    public void onBackgroundColor() {
        show(new BackgroundColor(), null);
    }

    @Override
    public void onSyncStats() {
        show(new SyncStats(), null);
    }

    @Override
    public void onRedeal() {
        // A redeal goes through newDeal like a new game, so a started game is ended as a loss.
        newDeal(false);
    }

    @Override
    public void onDealPreviewChanged(boolean show) {
        mGame.enabledDealPreview(show);
    }

    @Override
    public void onButtonClicked(int requestCode, int buttonNumber) {
        // Button 1 carries the "yes" text; any other button or request code does nothing.
        if (requestCode == REQUEST_AUTOPLAY_TO_WIN && buttonNumber == 1) {
            autoplay();
        }
    }
}
