/*
 * Shows the active game's statistics as a bottom-anchored sliding dialog whose rows come from
 * StatsAdapter, which reads the shared mStats object. onCreateView captures the stats object, game
 * type and ended flag from GameCache. When stat syncing is enabled, it starts a background request
 * whose result is passed to mStats.fromJSON, after which the rows are rebuilt. The footer row
 * shows the last sync time stored under a per-game-type preference and offers a reset that clears
 * stats and rebuilds the rows again. Closing the dialog broadcasts ACTION_POPUP_CLOSED unless the
 * game had already ended when the dialog opened.
 */
package com.quabetra.freecell.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetra.freecell.AdapterItem;
import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.adapters.AbsBaseAdapter;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.data.SyncManager;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.helper.FontHelper;
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.GetSolitaireStats;
import com.quabetra.freecell.server.ServerBase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GameStats extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

  /**
   * The stats object held by the active game's item; the sync callback, the reset action and every
   * row built by StatsAdapter all work on this one reference.
   */
  private com.quabetra.freecell.data.GameStats mStats;
  private StatsAdapter mAdapter;
  private int mGameType;
  /**
   * Captured once at creation, so onDismiss reflects the game's state when the dialog opened, not
   * when it closes.
   */
  private boolean mIsEnded;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_stats, container);

    mStats = GameCache.getInstance().getActiveGame().getGameItem().getStats();
    mGameType = GameCache.getInstance().getActiveGame().getGameItem().getGameType();
    mIsEnded = GameCache.getInstance().getActiveGame().isEnded();

    if (Preferences.syncPlayerStatsEnabled()) {
      new Thread(new GetSolitaireStats(mGameType, new SimpleHttpListener() {
        @Override
        public void onFinishedProgress(ServerBase response, int responseCode) {
          // The response can arrive after the fragment is detached; update() calls getString,
          // which needs an attached fragment, so late results are dropped.
          if (getActivity() == null || !isAdded()) {
            return;
          }

          if (response.isSuccess()) {
            try {
              GetSolitaireStats statsListener = (GetSolitaireStats) response;
              if (statsListener.getGameStats() != null) {
                // The time is stored under "synced-" plus the game type before the rows are
                // rebuilt, so the new StatsFooter created by update() shows this sync time.
                Utils.setSimplePref("synced-" + mGameType, System.currentTimeMillis());
                mStats.fromJSON(statsListener.getGameStats(), true);
                mAdapter.update();
              }
            } catch (Exception e) {
              // A malformed payload or a failed cast is reported, and the rows already shown stay
              // as they were.
              Debugging.reportError(e);
            }
          }
        }
      })).start();
    }

    boolean isSoundEnabled = Preferences.isSoundEnabled();

    TextView leaders = view.findViewById(R.id.leaders);
    leaders.setSoundEffectsEnabled(isSoundEnabled);
    leaders.setTypeface(FontHelper.getHelveticaNeueMedium());
    // Opens the leaderboards on top of this dialog without dismissing it.
    leaders.setOnClickListener(v -> new LeaderboardsFragment().show(getActivity().getSupportFragmentManager(), "popup"));

    TextView done = view.findViewById(R.id.done);
    done.setSoundEffectsEnabled(isSoundEnabled);
    done.setTypeface(FontHelper.getHelveticaNeueMedium());
    done.setOnClickListener(v -> dismissAllowingStateLoss());

    TextView title = view.findViewById(R.id.title);
    title.setTypeface(FontHelper.getHelveticaNeueBold());

    ListView listview = view.findViewById(R.id.listview_content);
    // No divider or selection highlight, so rows read as one grouped list.
    listview.setDivider(null);
    listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
    mAdapter = new StatsAdapter();
    // The adapter constructor has already built the rows, so the list has content as soon as it is
    // attached.
    mAdapter.setListView(listview);
    return view;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
    return dialog;
  }


  /**
   * Only an unfinished game hears that the popup closed; if the game had ended at open time, no
   * broadcast is sent.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    if (getActivity() != null && !mIsEnded) {
      getActivity().sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));
    }
    super.onDismiss(dialog);
  }

  /**
   * Width is getDIP(320), or getDIP(480) on tablet layouts. Height starts from getScreenHeight()
   * and loses getDIP(24) in portrait, plus another getDIP(24) on extra-large tablets in portrait,
   * so such a tablet loses getDIP(48) in total.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    int popupWidth;
    int popupHeight = getScreenHeight();
    popupWidth = Utils.getDIP(320.0);

    if (Utils.isPortrait()) {
      popupHeight -= Utils.getDIP(24.0);
    }

    if (Utils.isTabletLayout()) {
      popupWidth = Utils.getDIP(480.0);

      if (Utils.isXLargeLayout() && Utils.isPortrait()) {
        popupHeight -= Utils.getDIP(24.0);
      }
    }

    getDialog().getWindow().setGravity(Gravity.BOTTOM);
    getDialog().getWindow().setLayout(popupWidth, popupHeight);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Taps outside the dialog are ignored, but back still cancels it.
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().setCancelable(true);
  }


  /**
   * Rebuilds the whole row list from mStats on each update, so the reset and sync paths only need
   * to call update().
   */
  class StatsAdapter extends AbsBaseAdapter {


    StatsAdapter() {
      super();
      update();
    }

    /**
     * Rows are five sections, each a Header, its StatItems and a Footer, framed by a StatsHeader
     * at the top and a StatsFooter at the end. New item objects are made each time, so views
     * cached by the old items are dropped.
     */
    public void update() {
      clear();
      Game game = GameCache.getInstance().getActiveGame();

      mItems.add(new StatsHeader(game.getDesc()));
      mItems.add(new Header(GameStats.this.getString(R.string.stats_plays)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_games_played), String.format("%,d", mStats.gamesPlayed)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_games_won), String.format("%,d", mStats.gamesWon)));
      // Losses are derived rather than stored, for example 10 played and 7 won give 3 lost.
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_games_lost), String.format("%,d", mStats.gamesPlayed - mStats.gamesWon)));
      // no games played yet shows 0% instead of NaN
      float percentWon = mStats.gamesPlayed == 0 ? 0.0F : (float) mStats.gamesWon / mStats.gamesPlayed * 100;
      // For example, 7 won of 10 played gives 70.0, shown as "70.0%"; the number uses the default
      // locale's decimal format.
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_percent_won), String.format("%.1f", percentWon) + "%"));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_wins_without_undo), String.format("%,d", mStats.winsWithoutUndo)));
      mItems.add(new Footer());

      mItems.add(new Header(GameStats.this.getString(R.string.stats_times)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_total_time_played), Utils.formatTime(mStats.totalTimePlayedAll)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_average_game_time), Utils.formatTime(mStats.averageGameTime)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_average_win_time), Utils.formatTime(mStats.averageWinTime)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_shortest_win_time), Utils.formatTime(mStats.shortestWinTime)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_longest_win_time), Utils.formatTime(mStats.longestWinTime)));
      mItems.add(new Footer());

      mItems.add(new Header(GameStats.this.getString(R.string.stats_moves)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_fewest_winning_moves), String.format("%,d", mStats.fewestWinningMoves)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_most_winning_moves), String.format("%,d", mStats.mostWinningMoves)));
      mItems.add(new Footer());

      mItems.add(new Header(GameStats.this.getString(R.string.stats_streaks)));
      // The singular label is used only for exactly 1. A streak type of 1 reads as losses and any
      // other value as wins, so 1 gives "1 loss" or "1 win" and 0 gives "0 wins".
      if (mStats.currentStreak == 1) {
        mItems.add(new StatItem(GameStats.this.getString(R.string.stats_current_streak), String.format("%,d", mStats.currentStreak) + (mStats.curStreakType == 1 ? " loss" : " win")));
      } else {
        mItems.add(new StatItem(GameStats.this.getString(R.string.stats_current_streak), String.format("%,d", mStats.currentStreak) + (mStats.curStreakType == 1 ? " losses" : " wins")));
      }
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_longest_win_streak), String.format("%,d", mStats.longestWinStreak)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_longest_loss_streak), String.format("%,d", mStats.longestLossStreak)));
      mItems.add(new Footer());

      mItems.add(new Header(GameStats.this.getString(R.string.stats_dealpoints)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_total_dealpoints), String.format("%,d", mStats.currentRunningDealpoints)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_average_dealpoints), String.format("%,d", mStats.averageGameDealpoints)));
      mItems.add(new StatItem(GameStats.this.getString(R.string.stats_best_dealpoints), String.format("%,d", mStats.bestGameDealpoints)));
      mItems.add(new Footer());

      mItems.add(new StatsFooter());

      // Tells the ListView to redraw with the rebuilt rows.
      notifyDataSetChanged();
    }

    /**
     * Each AdapterItem builds its own row view; anything else falls back to the base adapter.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      Object obj = getItem(position);
      if (obj instanceof AdapterItem) {
        return ((AdapterItem)obj).getView(convertView, parent);
      }
      return super.getView(position, convertView, parent);
    }

    public String TAG() { return "StatsAdapter"; }
  }


  /**
   * Inflates its view once and returns that same view on every call, ignoring convertView, so the
   * title is set only at inflation.
   */
  static class StatsHeader implements AdapterItem {

    private String mTitle;
    private View mView;

    StatsHeader(String title) {
      super();
      mTitle = title;
    }

    public View getView(View convertView, ViewGroup parent) {
      if (mView == null) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        mView = inflater.inflate(R.layout.view_stats_title, null);

        TextView title = mView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueMedium());
        title.setText(mTitle);
      }

      return mView;
    }
  }


  static class Header implements AdapterItem {

    private String mTitle;
    private View mView;

    Header(String title) {
      super();
      mTitle = title;
    }

    /**
     * Like StatsHeader, it keeps one inflated view per instance and ignores recycled views.
     */
    public View getView(View convertView, ViewGroup parent) {
      if (mView == null) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        mView = inflater.inflate(R.layout.view_stats_header, null);

        TextView title = mView.findViewById(R.id.text);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        title.setText(mTitle);
      }

      return mView;
    }
  }


  static class StatItem implements AdapterItem {

    private String mTitle;
    private String mValue;

    StatItem(String title, String value) {
      super();
      mTitle = title;
      mValue = value;
    }

    public View getView(View convertView, ViewGroup parent) {
      // The list can hand back a recycled header or footer view, so a view is reused only if it
      // carries the view_stat_item id this branch assigns to item rows.
      if (convertView == null || convertView.getId() != R.id.view_stat_item) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        convertView = inflater.inflate(R.layout.view_stats_item, null);
        convertView.setId(R.id.view_stat_item);

        TextView text = convertView.findViewById(R.id.text);
        text.setTypeface(FontHelper.getHelveticaNeueMedium());

        TextView value = convertView.findViewById(R.id.value);
        value.setTypeface(FontHelper.getHelveticaNeueMedium());
      }

      // Text is set on every call because a reused row may still show another stat's values.
      TextView text = convertView.findViewById(R.id.text);
      text.setText(mTitle);

      TextView value = convertView.findViewById(R.id.value);
      value.setText(mValue);
      return convertView;
    }
  }


  /**
   * Not static, because it reads mGameType, mStats and mAdapter and calls getString on the
   * enclosing fragment.
   */
  class StatsFooter implements AdapterItem {

    private View mView;

    public View getView(View convertView, ViewGroup parent) {
      if (mView == null) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        mView = inflater.inflate(R.layout.view_stats_footer, null);

        // When syncing is off, the message keeps whatever text the layout defines.
        if (Preferences.syncPlayerStatsEnabled()) {
          TextView sync = mView.findViewById(R.id.stats_footer_message);
          long lastSync = Utils.getSimplePref("synced-" + mGameType, 0L);
          // The default of 0 means no successful sync has been recorded for this game type.
          if (lastSync != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss aa");
            Date date = new Date(lastSync);
            // The {date} and {time} placeholders in the string resource are replaced with the
            // formatted sync moment.
            sync.setText(getString(R.string.stats_footer_message_sync).replace("{date}", dateFormat.format(date)).replace("{time}", timeFormat.format(date)));
          } else {
            sync.setText(R.string.stats_footer_message_never);
          }
          sync.setTypeface(FontHelper.getHelveticaNeueMedium());
        }

        TextView reset = mView.findViewById(R.id.reset_stats);
        reset.setSoundEffectsEnabled(Preferences.isSoundEnabled());
        reset.setTypeface(FontHelper.getHelveticaNeueMedium());
        reset.setOnClickListener(v -> {
          AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
          alert.setTitle(R.string.popup_resetstats_title);
          alert.setMessage(R.string.popup_resetstats_message);
          alert.setCancelable(false);

          // Server stats are deleted first (when syncing), then local stats are reset and the rows
          // rebuilt, so the list immediately shows the cleared values.
          alert.setPositiveButton(getString(R.string.yes), (dialog, whichButton) -> {
            if (Preferences.syncPlayerStatsEnabled()) {
              SyncManager.getInstance().deleteStats(mGameType);
            }
            mStats.reset(true);
            mAdapter.update();
            dialog.cancel();
          });

          alert.setNegativeButton(getActivity().getString(R.string.no), (dialog, whichButton) -> dialog.cancel());
          alert.create().show();
        });
      }

      return mView;
    }

  }


  /**
   * A section separator that reuses the preferences footer layout, inflated once per instance.
   */
  static class Footer implements AdapterItem {

    private View mView;

    public View getView(View convertView, ViewGroup parent) {
      if (mView == null) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        mView = inflater.inflate(R.layout.view_pref_footer, null);
      }

      return mView;
    }
  }

}
