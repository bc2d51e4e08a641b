package com.quabetra.freecell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quabetra.freecell.activity.MainActivity;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.game.Card;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.game.Placeholder;
import com.quabetra.freecell.game.Stack;
import com.quabetra.freecell.server.ServerBase;
import com.quabetra.freecell.view.GameBoard;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import serverstub.GameServer;

/**
 * Sets up tables for the tests: a game saved in a given position, started the way the app starts,
 * and taps and drags on its cards.
 */
public class Table {
    /** Game suits 1 to 4, as Card numbers them. */
    private static final String SUITS = "SCDH";

    /**
     * The saved-game XML of a position. Each stack lists its cards bottom first, as suit letter
     * and rank ("H12 S1"); stacks 0-3 are the foundations, 4-7 the free cells, 8-15 the columns.
     */
    public static String savedGame(int gameType, long elapsedMillis, String... stacks) {
        byte[] signature = new byte[104];
        for (int i = 0; i < 104; i++) {
            signature[i] = (byte) (i < 52 ? 65 + i : 32);
        }
        StringBuilder xml = new StringBuilder("<game gameType=\"" + gameType + "\" moves=\"0\" score=\"0\" restarts=\"0\""
                + " undocount=\"0\" dealpoints=\"0\" elapsedTime=\"" + elapsedMillis + "\" isWon=\"0\" isEnded=\"0\">"
                + "<randomdeal numCardDecks=\"1\">" + Base64.getEncoder().encodeToString(signature) + "</randomdeal>");
        for (int id = 0; id < 16; id++) {
            xml.append("<stack id=\"").append(id).append("\">");
            if (id < stacks.length) {
                for (String card : stacks[id].split(" ")) {
                    if (!card.isEmpty()) {
                        xml.append("<card rank=\"").append(card.substring(1)).append("\" suit=\"")
                                .append(SUITS.indexOf(card.charAt(0)) + 1).append("\" face=\"1\" stackID=\"").append(id).append("\"/>");
                    }
                }
            }
            xml.append("</stack>");
        }
        return xml.append("</game>").toString();
    }

    private static GameServer server;

    /**
     * Makes the app as a new process finds it, where earlier tests left it otherwise: no dialog
     * open, and pointed at a server stand-in, shared by the tests that don't start their own, so
     * that no test reaches the built-in server address.
     */
    public static void fresh() {
        Utils.setPopupDialog(null);
        try {
            if (server == null) {
                server = GameServer.start(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (Utils.getSimplePref(ServerBase.PREF_SERVER_URL, (String) null) == null) {
            Utils.setSimplePref(ServerBase.PREF_SERVER_URL, server.getUrl());
        }
    }

    /** Starts the app's activity on a game of this type, restoring savedGame when given. */
    public static ActivityController<MainActivity> start(int gameType, String savedGame) {
        fresh();
        if (savedGame != null) {
            Utils.setSimplePref("savedgame-" + gameType, savedGame);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(Constants.INTENT_EXTRA_GAMETYPE, gameType);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(2000);
        return controller;
    }

    public static Game game() {
        return GameCache.getInstance().getActiveGame();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The dialog shown last. */
    public static Fragment shown(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /** The number of cards on the board. */
    public static int cards(Activity activity) {
        GameBoard board = activity.findViewById(R.id.gameboard);
        int cards = 0;
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof Card) {
                cards++;
            }
        }
        return cards;
    }

    /** Lets the main thread run, while other threads answer, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The stacks on the board, by id. */
    public static List<Stack> stacks(Activity activity) {
        GameBoard board = activity.findViewById(R.id.gameboard);
        List<Stack> stacks = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof Placeholder) {
                stacks.add(((Placeholder) board.getChildAt(i)).getStack());
            }
        }
        return stacks;
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A point on the part of the view that cards stacked on it leave uncovered. */
    private static float[] spot(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 5f};
    }

    /** A finger taps the view, then the cards are left to settle. */
    public static void tap(Activity activity, View view) {
        float[] c = spot(view);
        touch(activity, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(activity, MotionEvent.ACTION_UP, c[0], c[1]);
        idle(2000);
    }

    /** A finger drags the view onto the target, then the cards are left to settle. */
    public static void drag(Activity activity, View view, View target) {
        float[] from = spot(view);
        float[] to = spot(target);
        touch(activity, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int step = 1; step <= 10; step++) {
            touch(activity, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * step / 10, from[1] + (to[1] - from[1]) * step / 10);
        }
        touch(activity, MotionEvent.ACTION_UP, to[0], to[1]);
        idle(2000);
    }
}
