/*
 * Robolectric tests of the app's kept data, and each test first resets the shared singleton it
 * uses. They cover the per-game statistics that GameStats.update builds up and GameListCache
 * reloads from file. They also cover the SyncManager queue, whose finished games wait in
 * synccache.xml while the server is unreachable, and WinningDealsCache, which RequestWinningDeals
 * fills and getNextDeal hands out in order. The server tests point PREF_SERVER_URL at a local
 * GameServer and stop it in finally.
 */
package com.quabetra.freecell.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Table;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.activity.MainActivity;
import com.quabetra.freecell.server.CreateAccount;
import com.quabetra.freecell.server.RequestWinningDeals;
import com.quabetra.freecell.server.ServerBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import serverstub.GameServer;

/**
 * The statistics, the queue of games to sync and the winning deals, as the app keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DataTest {

    @Test
    public void statsCountStreaksBestsAndAveragesAndAreKept() {
        GameStats stats = GameListCache.getInstance().getItemFromGameType(Constants.GAME_FREECELL).getStats();
        stats.reset(true);

        // Going by the asserts, the first argument is the moves, the second the seconds, the
        // fourth the dealpoints and the fifth whether the game was won; the sixth is set only on
        // the call that leaves winsWithoutUndo at 1.
        stats.update(100, 300, 0, 600, true, false);
        stats.update(80, 200, 0, 700, true, true);
        stats.update(50, 100, 0, -40, false, false);

        assertEquals(3, stats.gamesPlayed);
        assertEquals(2, stats.gamesWon);
        assertEquals(1, stats.winsWithoutUndo);
        // Averages are integer means over their games: all three times give (300 + 200 + 100) / 3
        // = 200, and the two wins give (300 + 200) / 2 = 250.
        assertEquals(200, stats.averageGameTime);
        assertEquals(250, stats.averageWinTime);
        assertEquals(200, stats.shortestWinTime);
        assertEquals(300, stats.longestWinTime);
        assertEquals(80, stats.fewestWinningMoves);
        assertEquals(100, stats.mostWinningMoves);
        // The order is win, win, loss, so the longest win streak is 2 and the current streak is
        // the single closing loss, of type 1.
        assertEquals(1, stats.currentStreak);
        assertEquals(1, stats.curStreakType);
        assertEquals(2, stats.longestWinStreak);
        assertEquals(1, stats.longestLossStreak);
        assertEquals(700, stats.bestGameDealpoints);
        // The lost game's -40 counts too: (600 + 700 - 40) / 3 = 420.
        assertEquals(420, stats.averageGameDealpoints);
        assertEquals(50, stats.curMoves);

        // Forgotten in memory, then read back from the file.
        stats.reset(false);
        // stats was fetched before the reload, so these checks pass only if loading writes into
        // that same object.
        GameListCache.getInstance().LoadFromCache();
        assertEquals(3, stats.gamesPlayed);
        assertEquals(700, stats.bestGameDealpoints);
    }

    @Test
    public void aGameThatCouldNotBePostedWaitsInItsFileForTheNextSync() throws Exception {
        GameServer server = GameServer.start(0);
        try {
            // A server started and stopped at once leaves a URL that nothing answers, so posting
            // the finished game fails.
            GameServer gone = GameServer.start(0);
            gone.stop();
            Utils.setSimplePref(ServerBase.PREF_SERVER_URL, gone.getUrl());
            Utils.setSimplePref("prefWinningDealPercentage", 0);
            SyncManager sync = SyncManager.getInstance();
            sync.clear();
            // The saved game has 60000 ms played and holds the spade king alone in column 8.
            MainActivity activity = Table.start(Constants.GAME_FREECELL,
                    Table.savedGame(Constants.GAME_FREECELL, 60000, "", "", "", "", "", "", "", "", "S13")).get();

            activity.onStartNewGame();
            Thread.sleep(500);
            Table.idle(500);

            assertEquals(1, sync.size());
            File file = QuabetraApp.getAppContext().getFileStreamPath("synccache.xml");
            // The queued game was written to synccache.xml under its game name.
            assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<syncItem gameName=\"FreeCell\""));
            // The queue is read back from its file, here on top of the copy in memory.
            sync.LoadFromCache();
            assertEquals(2, sync.size());

            Utils.setSimplePref(ServerBase.PREF_SERVER_URL, server.getUrl());
            // Posting needs an account on the live server; the wait then holds until the queue no
            // longer needs a sync.
            new CreateAccount(null).run();
            sync.syncGamesToServer();
            Table.waitFor(() -> !sync.needsSync());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aGameQueuedWhileAPostIsUnderwayWaitsForTheNextPost() throws Exception {
        Table.start(Constants.GAME_FREECELL, Table.savedGame(Constants.GAME_FREECELL, 60000, "", "", "", "", "", "", "", "", "S13"));
        new CreateAccount(null).run();
        SyncManager sync = SyncManager.getInstance();
        sync.clear();
        sync.syncGame(new SyncItem(Table.game()));
        ConnectivityManager network = (ConnectivityManager) QuabetraApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second item, queued while the first post is under way, stays
        // queued, so one item remains.
        shadowOf(network).setActiveNetworkInfo(null);

        sync.syncGame(new SyncItem(Table.game()));

        Table.waitFor(() -> sync.size() == 1);
    }

    @Test
    public void winningDealsAreDealtInTurnAndRefilledAfterTheLast() throws Exception {
        GameServer server = GameServer.start(0);
        try {
            Utils.setSimplePref(ServerBase.PREF_SERVER_URL, server.getUrl());
            Utils.setSimplePref("winningdeals-numdeals", 3);
            WinningDealsCache.getInstance(Constants.GAME_FREECELL).clear();
            RequestWinningDeals request = new RequestWinningDeals(Constants.GAME_FREECELL, null);
            request.run();
            assertTrue(request.isSuccess());

            WinningDealsCache deals = WinningDealsCache.getInstance(Constants.GAME_FREECELL);
            // Deals come out by id starting from 1, and the third is the last of the three asked
            // for.
            assertEquals(1, deals.getNextDeal().getDealId());
            assertEquals(2, deals.getNextDeal().getDealId());
            assertEquals(3, deals.getNextDeal().getDealId());
            // After the last deal, the stored index for this game type goes back to 0 as the cache
            // refills off the test thread.
            Table.waitFor(() -> Utils.getSimplePref("winningdeal-index-8", -1) == 0);

            WinningDeal next = WinningDealsCache.getInstance(Constants.GAME_FREECELL).getNextDeal();
            assertEquals(4, next.getDealId());
            // The fourth deal's signature trims to 52 characters.
            assertEquals(52, next.getSignatureAsString().trim().length());
        } finally {
            server.stop();
        }
    }
}
