/*
 * Robolectric tests of the FreeCell rules on tables from Table.savedGame, whose strings fill the
 * stacks in order: 0 to 3 are foundations, 4 to 7 free cells and 8 to 15 columns. Each card is
 * written as a suit letter and a rank, with 1 for the ace, listed from the bottom card to the top.
 * Moves made with touchOnStack are animated, so the looper is idled before the result is checked.
 */
package com.quabetra.freecell.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Table;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The FreeCell rules that the moves, undo, scoring and the deal rest on, on tables restored from
 * saved games.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GameRulesTest {

    /**
     * Set by start for the tests that pass it to undo and restart.
     */
    private MainActivity activity;

    private List<Stack> start(int gameType, String... stacks) {
        activity = Table.start(gameType, Table.savedGame(gameType, 60000, stacks)).get();
        return Table.stacks(activity);
    }

    @Test
    public void singleCardsDropOnlyWhereTheRulesAllow() {
        // Column 10 holds the club 9 under the heart 8, a run whose bottom card is the club 9.
        List<Stack> s = start(Constants.GAME_FREECELL, "S1", "", "", "", "D5", "", "", "",
                "S2 H3", "C1", "C9 H8", "S6", "", "D2", "D4", "H2");
        Game game = Table.game();
        Card heart3 = s.get(8).topCard;

        assertFalse(game.canDropCard(s.get(15).topCard, s.get(0)));        // wrong suit on the spade ace
        assertTrue(game.canDropCard(s.get(9).topCard, s.get(1)));          // an ace on an empty foundation
        assertFalse(game.canDropCard(s.get(13).topCard, s.get(1)));        // only an ace starts a foundation
        assertTrue(game.canDropCard(heart3, s.get(5)));                    // any card to an empty free cell
        assertFalse(game.canDropCard(heart3, s.get(4)));                   // never onto a taken one
        assertTrue(game.canDropCard(s.get(4).topCard, s.get(11)));         // red 5 on black 6
        assertFalse(game.canDropCard(s.get(14).topCard, s.get(11)));       // red 4 is not one below 6
        assertFalse(game.canDropCard(s.get(15).topCard, s.get(8)));        // red 2 on red 3
        assertTrue(game.canDropCard(s.get(15).topCard, s.get(12)));        // anything to an empty column
        assertTrue(game.canDropCard(s.get(10).bottomCard, s.get(12)));     // a run to an empty column
    }

    @Test
    public void freeCellEasyMovesAnyRunInSequence() {
        List<Stack> s = start(Constants.GAME_FREECELLEASY, "", "", "", "", "S1", "S2", "S3", "S4",
                "H9 C8 D7", "S10", "C1", "C2", "C3", "C4", "D1", "D2");

        // Every free cell is taken and no column is empty, yet in the easy game the three-card run
        // still moves in one go onto the spade 10.
        assertTrue(Table.game().canDropCard(s.get(8).bottomCard, s.get(9)));
        // Touching the run's bottom card moves the whole run.
        Table.game().touchOnStack(s.get(8), s.get(8).bottomCard);
        Table.idle(2000);

        assertTrue(s.get(8).isEmpty());
        // The target now counts 4 cards with face 1: the spade 10 and the three moved onto it.
        assertEquals(4, s.get(9).getNumCardsWithFace(1));
    }

    @Test
    public void undoAndRestartCostDealpointsAndAWinEarnsBonuses() {
        List<Stack> s = start(Constants.GAME_FREECELL, "", "", "", "", "", "", "", "", "S1");
        Game game = Table.game();

        // The ace goes home, worth 10 dealpoints.
        game.touchOnStack(s.get(8), s.get(8).topCard);
        Table.idle(1000);
        assertEquals(10, game.getDealpoints());
        game.undoLastMove(activity);
        // Undo drops the score from 10 to -5, 15 points in all.
        assertEquals(-5, game.getDealpoints());

        game.restartGame(activity);
        Table.idle(1000);
        assertEquals(1, game.getRestartCount());
        assertEquals(0, game.getUndoCount());
        // A restart clears the undo count and leaves the score at -50, with 52 cards counted on
        // the table again.
        assertEquals(-50, game.getDealpoints());
        assertEquals(52, Table.cards(activity));
    }

    @Test
    public void aGameIsWonOnlyWhenColumnsAndFreeCellsAreEmpty() {
        // The spade ace sits in free cell 4.
        List<Stack> s = start(Constants.GAME_FREECELL, "", "", "", "", "S1");
        Game game = Table.game();
        // The game is not won while a card is still in a free cell.
        assertFalse(game.checkForWin(false));

        game.touchOnStack(s.get(4), s.get(4).topCard);
        Table.idle(1000);

        assertTrue(game.checkForWin(true));
        assertTrue(game.isWon() && game.isEnded());
        // a win earns 25000 / seconds and 25000 / moves on top of the card's 10
        assertEquals(10 + game.getTimeBonus() + 25000, game.getDealpoints());
        // Winning removes the saved game for this game type.
        assertNull(Utils.getSimplePref("savedgame-8", (String) null));
    }

    @Test
    public void theDealComesFromTheEndOfTheSignature() {
        ActivityController<MainActivity> controller = Table.start(Constants.GAME_FREECELL, null);
        Deck deck = Table.game().getDeck();
        // The signature's bytes, read as a string, equal getSignatureAsString.
        byte[] signature = deck.createDeckSignature();
        List<Stack> s = Table.stacks(controller.get());

        // the cards stay in the deck in signature order, the first column's bottom card last
        assertEquals(deck.getSignatureAsString(), new String(signature));
        assertSame(deck.getCardByIndex(51), s.get(8).bottomCard);
        assertSame(deck.getCardByIndex(0), s.get(15).topCard);
    }

    @Test
    public void theUndoHistoryOutlivesTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Table.start(Constants.GAME_FREECELL,
                Table.savedGame(Constants.GAME_FREECELL, 60000, "", "", "", "", "", "", "", "", "S1 H5"));
        // Moves the heart 5 off the spade ace.
        Table.game().touchOnStack(Table.stacks(controller.get()).get(8), Table.stacks(controller.get()).get(8).topCard);
        Table.idle(1000);

        controller.pause().stop();
        // Stopping writes undos-8.xml off the test thread; the loop waits up to 2 s for bytes,
        // then 100 ms more before the activity is destroyed.
        for (int i = 0; i < 100 && controller.get().getFileStreamPath("undos-8.xml").length() == 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        controller.destroy();
        MainActivity again = Table.start(Constants.GAME_FREECELL, null).get();

        // Undo works in the new activity only if the history was read back, which puts the heart 5
        // on top again.
        assertTrue(Table.game().undoLastMove(again));
        assertEquals(5, Table.stacks(again).get(8).topCard.rank);
    }

    @Test
    public void canAutoplayToWinLeavesTheTableAsItWas() {
        // The spade 2 is in free cell 4, and the spade ace and heart ace are alone in columns 8
        // and 9.
        List<Stack> s = start(Constants.GAME_FREECELL, "", "", "", "", "S2", "", "", "", "S1", "H1");
        Game game = Table.game();

        assertTrue(game.canAutoplayToWin());

        List<Stack> after = Table.stacks(activity);
        // The free cell and the column keep their cards and no undo is recorded, so the check made
        // no move.
        assertEquals(2, after.get(4).topCard.rank);
        assertEquals(1, after.get(8).topCard.rank);
        assertEquals(0, game.getUndoCount());
    }
}
