package com.quabetra.freecell.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Table;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.activity.MainActivity;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dialogs and toolbar commands of the table, as a player reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DialogsTest {

    private static String oneAce() {
        return Table.savedGame(Constants.GAME_FREECELL, 60000, "", "", "", "", "", "", "", "", "S1");
    }

    @Test
    public void theTutorialOnTheFirstRunStartsTheHints() {
        Utils.setSimplePref("prefHintDelay", 2);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        Fragment tutorial = Table.shown(activity);
        assertTrue(tutorial instanceof Tutorial);
        int cards = Table.cards(activity);

        tutorial.getView().performClick();
        Table.idle(900);
        // The hint is due a second after the tutorial; its frame then blinks for good, so the
        // looper is run one task at a time rather than idled through the blinking.
        for (int i = 0; i < 50 && Table.cards(activity) == cards; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        assertTrue(Utils.getSimplePref("welcome-shown", false));
        // a hint frame around the ace
        assertEquals(cards + 1, Table.cards(activity));
    }

    @Test
    public void aNewDealAndARestartAreAskedFirst() {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        Game first = Table.game();

        activity.findViewById(R.id.restart).performClick();
        Table.idle(500);
        Table.shown(activity).getView().findViewById(R.id.restart).performClick();
        Table.idle(2000);
        assertEquals(1, first.getRestartCount());

        activity.findViewById(R.id.new_deal).performClick();
        Table.idle(500);
        Table.shown(activity).getView().findViewById(R.id.deal).performClick();
        Table.idle(2000);
        assertNotEquals(first, Table.game());
        assertEquals(52, Table.cards(activity));
        assertTrue(Table.shown(activity) instanceof DealPreview);
    }

    @Test
    public void theDealPreviewCanBeTurnedOff() {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, null).get();
        DealPreview preview = (DealPreview) Table.shown(activity);

        preview.getView().findViewById(R.id.cb_dealpreview).performClick();
        preview.getView().findViewById(R.id.redeal).performClick();
        Table.idle(3000);

        assertFalse(Table.game().isDealPreviewEnabled());
        assertFalse(Table.shown(activity) instanceof DealPreview);
    }

    @Test
    public void infoTellsOfTheDealAndLeadsToItsRules() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();

        activity.findViewById(R.id.info).performClick();
        Table.idle(500);
        assertTrue(Table.shown(activity) instanceof RandomDeal);
        Table.shown(activity).getView().findViewById(R.id.rules).performClick();
        Table.idle(500);

        assertTrue(Table.shown(activity) instanceof GameRules);
    }

    @Test
    public void settingsListEveryOptionAndMakeThePlayersAccount() throws Exception {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();

        activity.findViewById(R.id.settings).performClick();
        Table.idle(500);
        ListView list = Table.shown(activity).getView().findViewById(R.id.listview_content);
        for (int i = 0; i < 100 && Utils.getUserid().isEmpty(); i++) {
            Thread.sleep(20);
            Table.idle(50);
        }

        assertTrue(list.getAdapter().getCount() > 30);
        assertFalse(Utils.getUserid().isEmpty());
    }

    @Test
    public void aBackgroundColourPaintsTheTableDarkenedOrNot() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        View table = activity.findViewById(R.id.gameboard_container);

        activity.onBackgroundColor();
        Table.idle(500);
        Table.shown(activity).getView().findViewById(R.id.color_2).performClick();
        Table.idle(500);
        int colour = ((ColorDrawable) table.getBackground()).getColor();
        Table.shown(activity).getView().findViewById(R.id.color_2_dk).performClick();
        Table.idle(500);

        assertEquals(2, Preferences.getBackgroundColorIndex());
        assertEquals(activity.getColor(R.color.table_2), colour);
        assertNotEquals(colour, ((ColorDrawable) table.getBackground()).getColor());
    }

    @Test
    public void aLongPressHidesTheToolbarWhenSetTo() {
        Utils.setSimplePref("prefLongPressHidesToolbar", true);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        View board = activity.findViewById(R.id.gameboard);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();

        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 300, 0));
        Table.idle(1000);

        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void theLeaderboardsSayTheyAreNotHere() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();

        activity.findViewById(R.id.stats).performClick();
        Table.idle(500);
        Table.shown(activity).getView().findViewById(R.id.leaders).performClick();
        Table.idle(500);

        TextView message = Table.shown(activity).getView().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.leaderboards_unavailable), message.getText().toString());
    }
}
