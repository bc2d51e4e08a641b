package com.quabetra.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.quabetra.freecell.activity.MainActivity;
import com.quabetra.freecell.data.GameListCache;
import com.quabetra.freecell.data.GameStats;
import com.quabetra.freecell.data.WinningDealsCache;
import com.quabetra.freecell.fragments.GameRules;
import com.quabetra.freecell.fragments.Message;
import com.quabetra.freecell.fragments.WinningStats;
import com.quabetra.freecell.fragments.YouWon;
import com.quabetra.freecell.game.Card;
import com.quabetra.freecell.game.FreeCellEasy;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.game.Stack;
import com.quabetra.freecell.server.ServerBase;
import com.quabetra.freecell.view.GameBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import serverstub.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest {

    static String run(char suit, int from, int to) {
        StringBuilder cards = new StringBuilder();
        for (int rank = from; rank <= to; rank++) {
            cards.append(suit).append(rank).append(' ');
        }
        return cards.toString().trim();
    }

    /** Every card on its foundation but the four kings, one in each of the first columns. */
    static String kingsLeft() {
        return Table.savedGame(Constants.GAME_FREECELL, 60000, run('S', 1, 12), run('C', 1, 12), run('D', 1, 12),
                run('H', 1, 12), "", "", "", "", "S13", "C13", "D13", "H13");
    }

    @Test
    public void startsWithADealtTable() {
        Table.fresh();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Table.idle(5000);

        assertTrue(activity.getApplication() instanceof QuabetraApp);
        Game game = Table.game();
        assertEquals(Constants.GAME_FREECELL, game.getGameType());
        GameBoard board = activity.findViewById(R.id.gameboard);
        assertSame(board, QuabetraApp.getGameBoard());
        assertEquals(52, Table.cards(activity));
        List<Stack> stacks = Table.stacks(activity);
        assertEquals(16, stacks.size());
        for (int column = 8; column < 16; column++) {
            assertEquals(column < 12 ? 7 : 6, stacks.get(column).getNumCardsWithFace(1));
        }
    }

    @Test
    public void theEasyExtraStartsFreeCellEasy() {
        Table.start(Constants.GAME_FREECELLEASY, null);
        assertTrue(Table.game() instanceof FreeCellEasy);
    }

    @Test
    public void aPausedAndRecreatedActivityBringsBackTheSameDeal() {
        ActivityController<MainActivity> controller = Table.start(Constants.GAME_FREECELL, null);
        String deal = Table.game().getDeck().getSignatureAsString();
        String topCard = Table.stacks(controller.get()).get(8).topCard.toString();

        controller.recreate();
        Table.idle(2000);

        assertEquals(deal, Table.game().getDeck().getSignatureAsString());
        assertEquals(topCard, Table.stacks(controller.get()).get(8).topCard.toString());
        assertEquals(52, Table.cards(controller.get()));
    }

    @Test
    public void tappingACardPlaysItToItsFoundation() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, kingsLeft()).get();
        List<Stack> stacks = Table.stacks(activity);

        Table.tap(activity, stacks.get(9).topCard);

        assertTrue(stacks.get(9).isEmpty());
        assertEquals(13, stacks.get(1).topCard.rank);
        assertEquals(1, Table.game().getMoves());
    }

    @Test
    public void draggingACardDropsItInAFreeCell() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, kingsLeft()).get();
        List<Stack> stacks = Table.stacks(activity);
        Card king = stacks.get(8).topCard;

        Table.drag(activity, king, stacks.get(6).placeholder);

        assertSame(king, stacks.get(6).topCard);
        assertTrue(stacks.get(8).isEmpty());
    }

    @Test
    public void undoTakesTheMoveBack() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, kingsLeft()).get();
        Table.tap(activity, Table.stacks(activity).get(8).topCard);

        activity.findViewById(R.id.undo).performClick();
        Table.idle(1000);

        List<Stack> stacks = Table.stacks(activity);
        assertEquals(13, stacks.get(8).topCard.rank);
        assertEquals(12, stacks.get(0).topCard.rank);
        assertEquals(1, Table.game().getUndoCount());
    }

    @Test
    public void undoOfAnAutoplayedCardShowsAutoplayAgain() {
        Utils.setSimplePref("welcome-shown", true);
        Utils.setSimplePref("prefHintDelay", 0);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, Table.savedGame(Constants.GAME_FREECELL, 60000,
                run('S', 1, 12), "", "", "", "", "", "", "", "S13", "H13")).get();
        View autoplay = activity.findViewById(R.id.autoplay);
        autoplay.performClick();
        Table.idle(1000);
        assertEquals(View.GONE, autoplay.getVisibility());

        activity.findViewById(R.id.undo).performClick();
        Table.idle(1000);

        assertEquals(View.VISIBLE, autoplay.getVisibility());
    }

    @Test
    public void autoplayWinsAndTheWinIsCelebratedAndCounted() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        GameStats stats = GameListCache.getInstance().getItemFromGameType(Constants.GAME_FREECELL).getStats();
        int won = stats.gamesWon;
        // A word index left from a longer word list than the present one.
        Utils.setSimplePref("cardWords", "WELL|DONE");
        Utils.setSimplePref("cardWordsIndex", 3);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, kingsLeft()).get();
        View autoplay = activity.findViewById(R.id.autoplay);
        assertEquals(View.VISIBLE, autoplay.getVisibility());

        autoplay.performClick();
        Table.idle(1000);

        assertTrue(Table.game().isWon());
        assertTrue(Table.shown(activity) instanceof YouWon);
        assertEquals(won + 1, stats.gamesWon);
        assertEquals(4, stats.curMoves);
        // The banner gives way to the cards' word animation, and that to the win's stats.
        Table.idle(12000);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("winning-status") instanceof WinningStats);
    }

    @Test
    public void movingARunNeedsAFreeSpotForEachCoveringCard() {
        // Red 9, black 8 and red 7 in a column; all four free cells taken, no empty column.
        String position = Table.savedGame(Constants.GAME_FREECELL, 60000, "", "", "", "", "S1", "S2", "S3", "S4",
                "H9 C8 D7", "S10", "C1", "C2", "C3", "C4", "D1", "D2");
        MainActivity activity = Table.start(Constants.GAME_FREECELL, position).get();
        List<Stack> stacks = Table.stacks(activity);

        Table.tap(activity, stacks.get(8).bottomCard);

        assertEquals(3, stacks.get(8).getNumCardsWithFace(1));
        assertEquals(1, stacks.get(9).getNumCardsWithFace(1));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("message") instanceof Message);
    }

    @Test
    public void theRulesShowTheGamesPage() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, null).get();

        activity.sendBroadcast(new Intent(Constants.ACTION_SHOW_RULES));
        Table.idle(1000);

        GameRules rules = (GameRules) Table.shown(activity);
        String page = shadowOf((android.webkit.WebView) rules.getView().findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("free cell"));
        assertFalse(page.contains("{css-style}"));
        assertEquals("Tour", ((TextView) rules.getView().findViewById(R.id.alt_button)).getText().toString());
    }

    @Test
    public void aNewDealIsAWinningDealFromTheServer() throws Exception {
        GameServer server = GameServer.start(0);
        try {
            WinningDealsCache.getInstance(Constants.GAME_FREECELL).clear();
            Utils.setSimplePref(ServerBase.PREF_SERVER_URL, server.getUrl());
            ActivityController<MainActivity> controller = Table.start(Constants.GAME_FREECELL, null);

            // One download serves the first deals, in turn.
            for (int deal = 1; deal <= 3; deal++) {
                controller.get().onStartNewGame();
                // Each answer is in before the main thread hears of the one before it.
                for (int i = 0; i < 6; i++) {
                    Thread.sleep(150);
                    Table.idle(100);
                }
                assertTrue(Table.game().isWinningDeal());
                assertEquals(deal, Table.game().getDeck().getDealId());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStartedGameGivenUpForANewDealCountsAsLost() {
        GameStats stats = GameListCache.getInstance().getItemFromGameType(Constants.GAME_FREECELL).getStats();
        int played = stats.gamesPlayed;
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        ActivityController<MainActivity> controller = Table.start(Constants.GAME_FREECELL, kingsLeft());

        controller.get().onStartNewGame();

        assertEquals(played + 1, stats.gamesPlayed);
        assertEquals(1, stats.curStreakType);
        assertNull(Utils.getSimplePref("savedgame-8", (String) null));
        assertEquals(52, Table.cards(controller.get()));
    }
}
