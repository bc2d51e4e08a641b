/*
 * Robolectric tests that work the table's dialogs and toolbar buttons as a player would.
 * Table.start opens MainActivity on a saved game, clicks go through the real views, and
 * Table.shown gives the fragment on top so its own buttons can be pressed next. Preferences are
 * set before Table.start so the opened table already reads them. The main looper is advanced with
 * Table.idle, or one task at a time where a blinking hint or an endless animation would keep plain
 * idling from returning.
 */
package com.quabetra.freecell.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Table;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.activity.MainActivity;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.game.Card;
import com.quabetra.freecell.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import billingstub.Store;

/**
 * The dialogs and toolbar commands of the table, as a player reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DialogsTest {

    /**
     * A saved FreeCell game with 60000 ms played, whose only card is the spade ace alone in stack
     * 8, the first column after the four foundations and four free cells.
     */
    private static String oneAce() {
        return Table.savedGame(Constants.GAME_FREECELL, 60000, "", "", "", "", "", "", "", "", "S1");
    }

    @Test
    public void theTutorialOnTheFirstRunStartsTheHints() {
        Utils.setSimplePref("prefHintDelay", 2);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        // On a first run the tutorial is the fragment on top.
        Fragment tutorial = Table.shown(activity);
        assertTrue(tutorial instanceof Tutorial);
        int cards = Table.cards(activity);

        // Clicking the tutorial's view closes it, and the idle lets the next dialog open.
        tutorial.getView().performClick();
        Table.idle(900);
        // The ace alone asks to autoplay to win; the hint waits until the player says no.
        assertTrue(Table.shown(activity) instanceof CanAutoplayToWin);
        Table.shown(activity).getView().findViewById(R.id.button2).performClick();
        // The hint's frame then blinks for good, so the looper is run one task at a time rather
        // than idled through the blinking.
        for (int i = 0; i < 50 && Table.cards(activity) == cards; i++) {
            // Each pass runs one task; the loop stops once a view is added or after 50 passes, so
            // a missing hint fails the assertion below instead of hanging.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        assertTrue(Utils.getSimplePref("welcome-shown", false));
        // a hint frame around the ace
        assertEquals(cards + 1, Table.cards(activity));

        // Once cleared, the frame's fade under way ends and none follows: after it, the table
        // has nothing due for a while.
        QuabetraApp.cancelCardHints();
        long cleared = SystemClock.uptimeMillis();
        // Runs tasks until 3 s of uptime have passed, capped at 1000 tasks; the assertion then
        // requires nothing to be due within the next 100 ms.
        for (int i = 0; i < 1000 && SystemClock.uptimeMillis() < cleared + 3000; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 100);
    }

    @Test
    public void aNewDealAndARestartAreAskedFirst() {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        Game first = Table.game();

        // Both toolbar buttons only open a confirmation; the action runs from the dialog's own
        // button.
        activity.findViewById(R.id.restart).performClick();
        Table.idle(500);
        Table.shown(activity).getView().findViewById(R.id.restart).performClick();
        Table.idle(2000);
        // A restart keeps the same Game object, whose restart count is read from first.
        assertEquals(1, first.getRestartCount());

        activity.findViewById(R.id.new_deal).performClick();
        Table.idle(500);
        Table.shown(activity).getView().findViewById(R.id.deal).performClick();
        Table.idle(2000);
        // A new deal replaces the Game, deals all 52 cards and opens the deal preview.
        assertNotEquals(first, Table.game());
        assertEquals(52, Table.cards(activity));
        assertTrue(Table.shown(activity) instanceof DealPreview);
    }

    @Test
    public void theDealPreviewCanBeTurnedOff() {
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        // With no saved game a fresh deal opens, with the deal preview on top.
        MainActivity activity = Table.start(Constants.GAME_FREECELL, null).get();
        DealPreview preview = (DealPreview) Table.shown(activity);

        // The check box turns the preview off before the redeal, so the new deal shows no preview.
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
        // Opening Settings creates the account off the test thread; up to 100 rounds of a 20 ms
        // sleep plus 50 ms of looper time wait for a user id.
        for (int i = 0; i < 100 && Utils.getUserid().isEmpty(); i++) {
            Thread.sleep(20);
            Table.idle(50);
        }

        assertTrue(list.getAdapter().getCount() > 30);
        assertFalse(Utils.getUserid().isEmpty());
    }

    @Test
    public void theToolbarsWordsFollowTheIconLabelsSetting() {
        Utils.setSimplePref("prefShowIconLabels", false);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        TextView stats = activity.findViewById(R.id.stats);
        // With labels off, the button has no text but keeps its top compound drawable, index 1
        // being the top one.
        assertEquals("", stats.getText().toString());
        assertNotNull(stats.getCompoundDrawables()[1]);

        // notifyChange reaches the open toolbar, which takes its word without a restart.
        Preferences.notifyChange("prefShowIconLabels", true);
        Table.idle(500);

        assertEquals("Stats", stats.getText().toString());
    }

    /** A pixel on the card's left edge, halfway down. */
    private static int edgePixel(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples x = width / 30 and y = height / 2, so a 300 by 420 bitmap gives the pixel at
        // (10, 210).
        return bitmap.getPixel(bitmap.getWidth() / 30, bitmap.getHeight() / 2);
    }

    /**
     * Native graphics draw the bitmaps for real, so their pixels can differ between faces.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anotherCardFaceRedrawsTheCardsUnlikeTheLast() {
        Utils.setSimplePref("prefCardSet", 1);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        // The card is itself an ImageView, so edgePixel reads the face it is drawn with.
        Card ace = Table.stacks(activity).get(8).topCard;
        int face1 = edgePixel(ace);
        new SelectCardFace().show(activity.getSupportFragmentManager(), "cardface");
        Table.idle(500);
        View chooser = Table.shown(activity).getView();

        chooser.findViewById(R.id.cardface3).performClick();
        Table.idle(500);

        assertEquals(3, Preferences.getCardSet());
        assertNotEquals(face1, edgePixel(ace));
        // The chooser's own samples differ too, which shows cardface1 and cardface3 are really
        // different faces.
        assertNotEquals(edgePixel(chooser.findViewById(R.id.cardface1)), edgePixel(chooser.findViewById(R.id.cardface3)));
    }

    /** The position of the Settings row that carries this tag or shows this text. */
    private static int position(ListView list, String tagOrText) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.text);
            // && binds before ||, so the text is compared only for rows that have a text view; the
            // tag is compared first.
            if (tagOrText.equals(row.getTag()) || text != null && tagOrText.equals(text.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The Settings row of this name, in a newly opened Settings; null when it has none. */
    private static View settingsRow(MainActivity activity, String name) {
        // Each call opens Settings again and builds the row anew with no view to reuse, so the
        // returned view is not the one on screen.
        activity.findViewById(R.id.settings).performClick();
        Table.idle(500);
        ListView list = Table.shown(activity).getView().findViewById(R.id.listview_content);
        int at = position(list, name);
        return at < 0 ? null : list.getAdapter().getView(at, null, list);
    }

    @Test
    public void aSettingsRowReusedForAnotherSettingServesThatSetting() {
        Utils.setSimplePref("prefSoundLevel", 20);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        View colours = settingsRow(activity, "prefBackgroundColor");
        ListView list = Table.shown(activity).getView().findViewById(R.id.listview_content);
        ListAdapter rows = list.getAdapter();
        View speed = rows.getView(position(list, activity.getString(R.string.settings_card_speed)), null, list);

        // prefSoundLevel is 20, so if the recycled card speed row still wrote card speed when
        // rebound as sound level, card speed would no longer read 50.
        rows.getView(position(list, activity.getString(R.string.settings_sound_level)), speed, list);
        // A colour row rebound as prefAllWinningDeals must open WinningDealPref when clicked.
        rows.getView(position(list, "prefAllWinningDeals"), colours, list).performClick();
        Table.idle(500);

        assertEquals(50, Utils.getSimplePref("prefCardSpeed", 50));
        assertTrue(Table.shown(activity) instanceof WinningDealPref);
    }

    /**
     * Lets the main looper run for this long, as idleFor does, but one task at a time, so that
     * where idleFor would never return (an endless animation keeps frames due) the test fails.
     */
    private static void idleOrFail(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        for (int tasks = 0; ; tasks++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            // An empty queue reads as 0 and stops the loop; so does a task due later than both end
            // and the clock, which may already be past end.
            if (next == 0 || next > Math.max(end, SystemClock.uptimeMillis())) {
                break;
            }
            // The cap fails the test when tasks keep falling due without the clock leaving the
            // window.
            assertTrue("the main looper never idles", tasks < 1000);
            looper.runOneTask();
        }
        // The clock is then moved on to end, running whatever falls due on the way.
        if (SystemClock.uptimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        }
    }

    /** A player's scroll down Settings, a row at a time, to Remove Ads. */
    private static void scrollToRemoveAds(ListView list) {
        int removeAds = position(list, "removeAds");
        // Moves the selection one row at a time, idling 50 ms each, so the list lays out and
        // recycles rows as a scroll does; with no such row the loop does nothing.
        for (int i = 0; i <= removeAds; i++) {
            list.setSelection(i);
            idleOrFail(50);
        }
    }

    @Test
    public void settingsScrolledAgainAfterReopeningStillServeTheirSliders() {
        Utils.setSimplePref("welcome-shown", true);
        Utils.setSimplePref("whatsnew-shown-30", true);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, null).get();
        // The dialog on top at start is closed with its done button before Settings is opened.
        Table.shown(activity).getView().findViewById(R.id.done).performClick();
        Table.idle(500);
        ListView list = null;
        // There are two visits, each scrolling down to Remove Ads twice; the second visit first
        // closes the Settings of the first, so the rows below come from a reopened, scrolled list.
        for (int visit = 0; visit < 2; visit++) {
            if (list != null) {
                Table.shown(activity).getView().findViewById(R.id.done).performClick();
                idleOrFail(500);
            }
            activity.findViewById(R.id.settings).performClick();
            idleOrFail(500);
            list = Table.shown(activity).getView().findViewById(R.id.listview_content);
            scrollToRemoveAds(list);
            scrollToRemoveAds(list);
        }

        int speed = position(list, activity.getString(R.string.settings_card_speed));
        list.setSelection(speed);
        // getChildAt counts only the rows on screen, so the row's position minus the first visible
        // position picks its view.
        idleOrFail(50);
        ((SeekBar) list.getChildAt(speed - list.getFirstVisiblePosition()).findViewById(R.id.seekbar)).setProgress(30);

        assertEquals(30, Utils.getSimplePref("prefCardSpeed", 50));
        // Only card speed moved: hint delay still reads 17, so the slider wrote to no other
        // setting.
        assertEquals(17, Utils.getSimplePref("prefHintDelay", 17));
    }

    @Test
    public void removeAdsAsksTheStoreAndOnlyAPaidAnswerDropsTheRow() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        try {
            // Before Store.answerPaid(true), the purchase leaves the app unpaid.
            settingsRow(activity, "removeAds").performClick();
            Table.idle(500);
            assertFalse(QuabetraApp.isPaid());

            Store.answerPaid(true);
            settingsRow(activity, "removeAds").performClick();
            Table.idle(500);

            assertTrue(QuabetraApp.isPaid());
            assertTrue(Utils.getSimplePref("noads", false));
            // Once paid, Settings has no Remove Ads row, so settingsRow returns null.
            assertNull(settingsRow(activity, "removeAds"));
        } finally {
            // Both the store's answer and the paid flag are put back so later tests start unpaid.
            Store.answerPaid(false);
            QuabetraApp.setIsPaid(false);
        }
    }

    @Test
    public void aBackgroundColourPaintsTheTableDarkenedOrNot() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        View table = activity.findViewById(R.id.gameboard_container);

        activity.onBackgroundColor();
        Table.idle(500);
        Table.shown(activity).getView().findViewById(R.id.color_2).performClick();
        Table.idle(500);
        // color_2 paints exactly table_2; color_2_dk then paints another colour while the index
        // stays 2.
        int colour = ((ColorDrawable) table.getBackground()).getColor();
        Table.shown(activity).getView().findViewById(R.id.color_2_dk).performClick();
        Table.idle(500);

        assertEquals(2, Preferences.getBackgroundColorIndex());
        assertEquals(activity.getColor(R.color.table_2), colour);
        assertNotEquals(colour, ((ColorDrawable) table.getBackground()).getColor());

        // Back closes the chooser for good.
        ((BackgroundColor) Table.shown(activity)).getDialog().cancel();
        Table.idle(500);
        assertFalse(Table.shown(activity) instanceof BackgroundColor);
    }

    @Test
    public void aLongPressHidesTheToolbarWhenSetTo() {
        Utils.setSimplePref("prefLongPressHidesToolbar", true);
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();
        View board = activity.findViewById(R.id.gameboard);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();

        // Only a DOWN event is sent, 20 px right of and 300 px below the board's corner in the
        // window, and it is never released, so it is still held through the 1000 ms idle.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 300, 0));
        Table.idle(1000);

        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void theLeaderboardsSayTheyAreNotHere() {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, oneAce()).get();

        activity.findViewById(R.id.stats).performClick();
        Table.idle(500);
        // The leaders button of the Stats dialog opens a message dialog on top.
        Table.shown(activity).getView().findViewById(R.id.leaders).performClick();
        Table.idle(500);

        TextView message = Table.shown(activity).getView().findViewById(R.id.message);
        assertEquals(activity.getString(R.string.leaderboards_unavailable), message.getText().toString());
    }
}
