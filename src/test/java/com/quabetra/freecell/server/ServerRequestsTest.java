/*
 * Robolectric tests of the server request classes against a local GameServer, started before each
 * test with its URL stored in PREF_SERVER_URL and stopped after, with the sync queue cleared. A
 * request runs either on a new thread through onThread or through RunnableHelper's queue through
 * queued. Both helpers wait until the shared listener has recorded the request finished, then
 * return it so its results can be read. The later tests drive dialogs on MainActivity and check
 * what they left in Preferences or what the server now answers.
 */
package com.quabetra.freecell.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Table;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.activity.MainActivity;
import com.quabetra.freecell.data.GameListCache;
import com.quabetra.freecell.data.GameStats;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.data.SyncManager;
import com.quabetra.freecell.fragments.Message;
import com.quabetra.freecell.fragments.PlayerName;
import com.quabetra.freecell.fragments.SafeguardConnected;
import com.quabetra.freecell.fragments.SafeguardStep2;
import com.quabetra.freecell.fragments.SyncStats;
import com.quabetra.freecell.helper.RunnableHelper;
import com.quabetra.freecell.helper.SimpleHttpListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import serverstub.GameServer;

/**
 * The requests run the way their callers run them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ServerRequestsTest {

    private GameServer server;
    /**
     * Every request the listener saw finish; both run helpers wait on it.
     */
    private final List<ServerBase> finished = new ArrayList<>();
    private final HttpRequestListener listener = new SimpleHttpListener() {
        @Override
        public void onFinishedProgress(ServerBase request, int statusCode) {
            finished.add(request);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
        Utils.setSimplePref(ServerBase.PREF_SERVER_URL, server.getUrl());
        SyncManager.getInstance().clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the request's run() on a new thread and returns the request once it has finished.
     */
    private <T extends ServerBase> T onThread(T request) throws InterruptedException {
        new Thread(request).start();
        Table.waitFor(() -> finished.contains(request));
        return request;
    }

    /**
     * Runs the request through RunnableHelper, the queue the app's requests run on.
     */
    private <T extends ServerBase> T queued(T request) throws InterruptedException {
        RunnableHelper.getInstance().pushRequest(request);
        Table.waitFor(() -> finished.contains(request));
        return request;
    }

    @Test
    public void createsAnAccount() throws Exception {
        assertTrue(onThread(new CreateAccount(listener)).isSuccess());

        assertFalse(Utils.getUserid().isEmpty());
        // A new account gets a default name beginning with Player.
        assertTrue(Utils.getUsername().startsWith("Player"));
    }

    @Test
    public void reportsATakenName() throws Exception {
        onThread(new CreateAccount(listener));
        assertTrue(queued(new SetUsername("Ace", listener)).isSuccess());
        assertEquals("Ace", Utils.getUsername());
        // A second account replaces the stored user, whose own name is kept for the check below.
        onThread(new CreateAccount(listener));
        String ownName = Utils.getUsername();

        // The name check ignores case: ace is unavailable once Ace is taken.
        assertFalse(queued(new CheckUsername("ace", listener)).isAvailable());
        SetUsername taken = queued(new SetUsername("Ace", listener));

        assertTrue(taken.isResponseError());
        assertTrue(taken.getResponeString().contains("taken"));
        // The refused rename leaves the stored name as it was.
        assertEquals(ownName, Utils.getUsername());
    }

    @Test
    public void aNameCheckAnsweredAfterAnEditLeavesTheEditedNameUnchecked() throws Exception {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, Table.savedGame(Constants.GAME_FREECELL, 0)).get();
        onThread(new CreateAccount(listener));
        new PlayerName().show(activity.getSupportFragmentManager(), "name");
        Table.idle(500);
        View dialog = Table.shown(activity).getView();
        EditText name = dialog.findViewById(R.id.search);

        // Two edits come in quick order; the check answered for the first must not enable the
        // button for the second.
        name.setText("Alice");
        name.setText("A");
        // The sleep lets the server answer on its thread, and the idle runs the answers on the
        // main looper.
        Thread.sleep(500);
        Table.idle(500);

        assertFalse(dialog.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void safeguardLinksAnEmailByItsKey() throws Exception {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, Table.savedGame(Constants.GAME_FREECELL, 0)).get();
        onThread(new CreateAccount(listener));
        String email = "pat@example.com";
        // VerifyEmail makes the server issue a key for the address, which getKey reads back.
        queued(new VerifyEmail(email, listener));
        Preferences.setPendingEmailAddress(email);

        SafeguardStep2 step2 = new SafeguardStep2();
        Bundle args = new Bundle();
        // The key goes in lower case, so linking must accept it in either case.
        args.putString("linkId", server.getKey(email).toLowerCase());
        step2.setArguments(args);
        step2.show(activity.getSupportFragmentManager(), "step2");
        Table.waitFor(Preferences::isEmailVerified);
        // The link ends in a Message dialog titled Success.
        Table.waitFor(() -> Table.shown(activity) instanceof Message);

        assertEquals(email, Preferences.getMatchPlayEmailAddress());
        assertEquals("Success", ((TextView) Table.shown(activity).getView().findViewById(R.id.title)).getText().toString());
        CheckEmail check = queued(new CheckEmail(email, listener));
        // The address now has an account, and it is this one.
        assertTrue(check.emailHasAccount() && check.isSameAccount());
    }

    @Test
    public void theAccountDialogClosedBeforeItsKeyIsSentLeavesTheTableAsItWas() throws Exception {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, Table.savedGame(Constants.GAME_FREECELL, 0)).get();
        onThread(new CreateAccount(listener));
        // The account already has an address, so SafeguardConnected offers to replace it.
        Preferences.setMatchPlayEmailAddress("pat@example.com");
        SafeguardConnected account = new SafeguardConnected();
        account.show(activity.getSupportFragmentManager(), "account");
        Table.idle(500);
        account.getView().findViewById(R.id.replace_email).performClick();
        Table.idle(500);
        // The frame's second child is the replace form opened by replace_email.
        FrameLayout replace = account.getView().findViewById(R.id.frame_container);
        ((EditText) replace.getChildAt(1).findViewById(R.id.search)).setText("sam@example.com");
        replace.getChildAt(1).findViewById(R.id.send).performClick();
        // The address check is answered; its answer, run here, sends the key.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog goes before the key's request has answered.
        account.dismissAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
        // The server holding a key for the new address shows the send went through; the sleep and
        // idle then let its answer run.
        Table.waitFor(() -> server.getKey("sam@example.com") != null);
        Thread.sleep(500);
        Table.idle(500);

        // With its dialog gone, the answer must not open SafeguardStep2 on the table.
        assertFalse(Table.shown(activity) instanceof SafeguardStep2);
    }

    @Test
    public void aWrongSafeguardKeyIsRefusedWithAReason() throws Exception {
        onThread(new CreateAccount(listener));
        queued(new VerifyEmail("pat@example.com", listener));

        // WRONG1 is not a key the server issued.
        VerifyLink link = queued(new VerifyLink("WRONG1", listener));

        assertTrue(link.isResponseError());
        assertTrue(link.getResponeString().contains("not valid"));
        // The address stays unlinked.
        assertFalse(queued(new CheckEmail("pat@example.com", listener)).emailHasAccount());
    }

    @Test
    public void removingTheEmailForgetsItHereToo() throws Exception {
        onThread(new CreateAccount(listener));
        queued(new VerifyEmail("pat@example.com", listener));
        queued(new VerifyLink(server.getKey("pat@example.com"), listener));
        // The local preferences are set as a linked, verified address would leave them.
        Preferences.setMatchPlayEmailAddress("pat@example.com");
        Preferences.setEmailVerified(true);

        assertTrue(onThread(new RemoveEmail(listener)).isSuccess());

        assertEquals("", Preferences.getMatchPlayEmailAddress());
        assertFalse(Preferences.isEmailVerified());
        // The removal clears the local address and flag as well as the server's link.
        assertFalse(queued(new CheckEmail("pat@example.com", listener)).emailHasAccount());
    }

    @Test
    public void postedGamesComeBackInTheStats() throws Exception {
        onThread(new CreateAccount(listener));
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        // The saved game has 90000 ms played and the four kings alone in columns 8 to 11; starting
        // a new game ends it as a loss and posts it.
        MainActivity activity = Table.start(Constants.GAME_FREECELL, Table.savedGame(Constants.GAME_FREECELL, 90000,
                "", "", "", "", "", "", "", "", "S13", "C13", "D13", "H13")).get();
        activity.onStartNewGame();
        Table.waitFor(() -> !SyncManager.getInstance().needsSync());
        GameStats stats = GameListCache.getInstance().getItemFromGameType(Constants.GAME_FREECELL).getStats();
        // Local stats are cleared so the count below can only come back from the server.
        stats.reset(true);

        activity.findViewById(R.id.stats).performClick();
        // Opening Stats fetches them from the server.
        Table.waitFor(() -> stats.gamesPlayed == 1);

        assertEquals(0, stats.gamesWon);
        assertEquals(1, stats.curStreakType);
        // 90000 ms of play reads as at least 90 s.
        assertTrue(stats.totalTimePlayedAll >= 90);
        // A nonzero synced value is stored for this game type.
        assertTrue(Utils.getSimplePref("synced-" + Constants.GAME_FREECELL, 0L) > 0);
    }

    @Test
    public void aStatsResetMadeOfflineReachesTheServerBeforeTheNextGame() throws Exception {
        onThread(new CreateAccount(listener));
        Utils.setSimplePref("prefWinningDealPercentage", 0);
        String lost = Table.savedGame(Constants.GAME_FREECELL, 90000, "", "", "", "", "", "", "", "", "S13");
        Table.start(Constants.GAME_FREECELL, lost).get().onStartNewGame();
        Table.waitFor(() -> !SyncManager.getInstance().needsSync());
        ConnectivityManager network = (ConnectivityManager) QuabetraApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // From here there is no active network.
        shadowOf(network).setActiveNetworkInfo(null);

        MainActivity activity = Table.start(Constants.GAME_FREECELL, lost).get();
        activity.findViewById(R.id.stats).performClick();
        Table.idle(500);
        ListView list = Table.shown(activity).getView().findViewById(R.id.listview_content);
        // The reset button sits in the last row of the stats list, and the alert's positive button
        // confirms it.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.reset_stats).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Table.idle(500);
        shadowOf(network).setActiveNetworkInfo(online);
        // With the network back, this new game ends the second lost game and posts it.
        activity.onStartNewGame();
        Table.waitFor(() -> !SyncManager.getInstance().needsSync());

        GetSolitaireStats stats = queued(new GetSolitaireStats(Constants.GAME_FREECELL, listener));
        // The server counts one game, not two, so the offline reset reached the server before the
        // second game did.
        assertEquals(1, stats.getGameStats().getInt("gamesPlayed"));
    }

    @Test
    public void syncingStatsUploadsThemUnderThePlayersName() throws Exception {
        MainActivity activity = Table.start(Constants.GAME_FREECELL, null).get();
        onThread(new CreateAccount(listener));
        // SyncStats uploads when its button is pressed, and its message then names the player.
        activity.onSyncStats();
        Table.idle(500);
        SyncStats sync = (SyncStats) Table.shown(activity);
        TextView message = sync.getView().findViewById(R.id.message);

        sync.getView().findViewById(R.id.button).performClick();
        Table.waitFor(() -> message.getText().toString().contains(Utils.getUsername()));

        assertEquals(activity.getString(R.string.statssync_finished_title),
                ((TextView) sync.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anUnreachableServerEndsTheRequestWithAReason() throws Exception {
        GameServer gone = GameServer.start(0);
        gone.stop();
        // Started and stopped at once, the server leaves a URL that nothing answers.
        Utils.setSimplePref(ServerBase.PREF_SERVER_URL, gone.getUrl());

        CreateAccount request = onThread(new CreateAccount(listener));

        assertTrue(request.isResponseError());
        assertTrue(request.getResponeString().contains("could not be reached"));
        // No user id is stored from the failed request.
        assertTrue(Utils.getUserid().isEmpty());
    }
}
