package com.quabetra.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quabetra.freecell.activity.MainActivity;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.game.Card;
import com.quabetra.freecell.game.FreeCellEasy;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.view.GameBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest {

    static int countCards(GameBoard board) {
        int cards = 0;
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof Card) {
                cards++;
            }
        }
        return cards;
    }

    @Test
    public void startsWithADealtTable() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(activity.getApplication() instanceof QuabetraApp);
        Game game = GameCache.getInstance().getActiveGame();
        assertEquals(Constants.GAME_FREECELL, game.getGameType());
        GameBoard board = activity.findViewById(R.id.gameboard);
        assertSame(board, QuabetraApp.getGameBoard());
        assertEquals(52, countCards(board));
    }
}
