/*
 * Builds the full-screen end-of-game statistics dialog for the active game. It shows current
 * against best time, moves and deal points, plus overall games won, win percentage and current
 * streak. Best values come from the game item's stats, but any non-zero value the deck holds
 * replaces them. For a deal that is not a winning deal, the best column shows "-" and the title
 * says random deal. Stars animate in on a stagger for each result that ties or beats its best.
 * Buttons broadcast new-game or replay requests or open other popups, and a saved flag keeps the
 * win sound from playing again when the view is recreated.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.helper.FontHelper;

public class WinningStats extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Setup runs inside one catch of Throwable; if any step fails, the error is reported
			// and mRootView may be null or only partly filled when returned below.
			Utils.updateOrientationLock(getActivity(), false);

			mRootView = inflater.inflate(R.layout.dialog_winningstats, container);
			final boolean sound_enabled = Preferences.isSoundEnabled();

			// This defaults to true, so when the active game has no deck the best column still
			// shows the stats values instead of "-".
			boolean isWinningDeal = true;

			final Game activeGameVal = GameCache.getInstance().getActiveGame();
			final com.quabetra.freecell.data.GameStats statsVal = activeGameVal.getGameItem().getStats();
			int bestWinningTime = statsVal.shortestWinTime;
			int bestWinningMoves = statsVal.fewestWinningMoves;
			int highestWinningDealPts = statsVal.bestGameDealpoints;

			// A deck value of 0 is treated as not recorded, so the stats value stays; for example,
			// a deck fewest-moves of 0 keeps statsVal.fewestWinningMoves.
			if (activeGameVal != null && activeGameVal.getDeck() != null) {
				if (activeGameVal.getDeck().getShortestWinningTime() != 0) {
					bestWinningTime = activeGameVal.getDeck().getShortestWinningTime();
				}
				if (activeGameVal.getDeck().getFewestWinningMoves() != 0) {
					bestWinningMoves = activeGameVal.getDeck().getFewestWinningMoves();
				}
				if (activeGameVal.getDeck().getHighestWinningAltScore() != 0) {
					highestWinningDealPts = activeGameVal.getDeck().getHighestWinningAltScore();
				}

				isWinningDeal = activeGameVal.getDeck().isWinningDeal();
			}

			TextView but1 = ((TextView)mRootView.findViewById(R.id.newdeal));
			but1.setSoundEffectsEnabled(sound_enabled);
			but1.setTypeface(FontHelper.getHelveticaNeueMedium());
			// New game and replay both only broadcast an intent and close the dialog; the
			// activity's receivers carry out the action.
			but1.setOnClickListener(view -> {
				final Intent intent = new Intent(Constants.ACTION_START_NEW_GAME);
				getActivity().sendBroadcast(intent);

				dismissAllowingStateLoss();
			});

			but1 = ((TextView)mRootView.findViewById(R.id.replay));
			but1.setSoundEffectsEnabled(sound_enabled);
			but1.setTypeface(FontHelper.getHelveticaNeueMedium());
			but1.setOnClickListener(view -> {
				QuabetraApp.logEvent("winDialogReplayGame", null);

				final Intent intent = new Intent(Constants.ACTION_REPLAY_GAME);
				getActivity().sendBroadcast(intent);

				dismissAllowingStateLoss();
			});

			((TextView)mRootView.findViewById(R.id.title)).setTypeface(FontHelper.getHelveticaNeueBold());

			TextView txt = ((TextView)mRootView.findViewById(R.id.winningstats_dealid));
			txt.setTypeface(FontHelper.getHelveticaNeueBold());
			// Only a winning deal with a deck shows "you won deal" with its id; every other case
			// falls back to the random-deal title.
			if (!isWinningDeal || activeGameVal == null || activeGameVal.getDeck() == null) {
				txt.setText(R.string.randomdeal_title);
			} else {
				txt.setText(getString(R.string.winningstats_you_won_deal, activeGameVal.getDeck().getDealId()));
			}

			
			((TextView)mRootView.findViewById(R.id.winningstats_dealstats_label)).setTypeface(FontHelper.getHelveticaNeueBold());
			((TextView)mRootView.findViewById(R.id.winningstats_current_label)).setTypeface(FontHelper.getHelveticaNeueBold());
			((TextView)mRootView.findViewById(R.id.winningstats_best_label)).setTypeface(FontHelper.getHelveticaNeueBold());
			((TextView)mRootView.findViewById(R.id.shortesttime_label)).setTypeface(FontHelper.getHelveticaNeueMedium());

			txt = ((TextView)mRootView.findViewById(R.id.shortesttime_current));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			txt.setText(Utils.formatTime(statsVal.curTime));

			txt = ((TextView)mRootView.findViewById(R.id.shortesttime_best));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			if (isWinningDeal) {
				txt.setText(Utils.formatTime(bestWinningTime));
			} else {
				txt.setText("-");
			}

			((TextView)mRootView.findViewById(R.id.fewestmoves_label)).setTypeface(FontHelper.getHelveticaNeueMedium());

			txt = ((TextView)mRootView.findViewById(R.id.fewestmoves_current));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			txt.setText(Integer.toString(statsVal.curMoves));

			txt = ((TextView)mRootView.findViewById(R.id.fewestmoves_best));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			if (isWinningDeal) {
				txt.setText(Integer.toString(bestWinningMoves));
			} else {
				txt.setText("-");
			}

			((TextView)mRootView.findViewById(R.id.bestscore_label)).setTypeface(FontHelper.getHelveticaNeueMedium());

			txt = ((TextView)mRootView.findViewById(R.id.bestscore_current));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			// The "%,d" format adds digit grouping from the default locale, so 12345 dealpoints
			// reads "12,345" in English locales.
			txt.setText(String.format("%,d", statsVal.curDealpoints));

			txt = ((TextView)mRootView.findViewById(R.id.bestscore_best));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			if (isWinningDeal) {
				txt.setText(String.format("%,d", highestWinningDealPts));
			} else {
				txt.setText("-");
			}

			// all stats
			((TextView)mRootView.findViewById(R.id.all_stats_label)).setTypeface(FontHelper.getHelveticaNeueBold());

			((TextView)mRootView.findViewById(R.id.games_won_label)).setTypeface(FontHelper.getHelveticaNeueMedium());

			txt = ((TextView)mRootView.findViewById(R.id.games_won));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			txt.setText(String.format("%,d", statsVal.gamesWon));

			((TextView)mRootView.findViewById(R.id.percent_won_label)).setTypeface(FontHelper.getHelveticaNeueMedium());

			txt = ((TextView)mRootView.findViewById(R.id.percent_won));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			// The win rate is computed in floats and shown with one decimal; for example, 3 won of
			// 4 played gives "75.0%".
			txt.setText(String.format("%.1f", ((float)statsVal.gamesWon / (float)statsVal.gamesPlayed)*100f) + "%");

			((TextView)mRootView.findViewById(R.id.current_win_streak_label)).setTypeface(FontHelper.getHelveticaNeueMedium());

			txt = ((TextView)mRootView.findViewById(R.id.current_win_streak));
			txt.setTypeface(FontHelper.getHelveticaNeueMedium());
			txt.setText(String.format("%,d", statsVal.currentStreak));

			// dealpoints info
			final View but2 = mRootView.findViewById(R.id.dealpoints_info);
			but2.setSoundEffectsEnabled(sound_enabled);
			// Both the dealpoints info button and the tap-here text open their popups under the
			// same "popup" tag in the activity's fragment manager.
			but2.setOnClickListener(view -> new DealpointsInfo().show(getActivity().getSupportFragmentManager(), "popup"));

			// Game center
			final SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
			// The "#" is only a one-character placeholder that the ImageSpan below covers over
			// indexes 0 to 1, so it must stay first and exactly one character long.
			messageBuilder.append("#");

			String game_description = "FreeCell";
			if (activeGameVal != null) {
				game_description = activeGameVal.getDesc();
			}

			messageBuilder.setSpan(new ImageSpan(getContext(), R.drawable.toolbutton_gamecenter_on), 0, 1, 0);
			messageBuilder.append(" Tap for complete ");
			messageBuilder.append(game_description);
			messageBuilder.append(" stats.");

			TextView tap_here = ((TextView)mRootView.findViewById(R.id.tap_here));
			tap_here.setSoundEffectsEnabled(sound_enabled);
			tap_here.setTypeface(FontHelper.getHelveticaNeueMedium());
			tap_here.setText(messageBuilder);
			tap_here.setOnClickListener(view -> {
                final GameStats frag = new GameStats();
				frag.show(getActivity().getSupportFragmentManager(), "popup");
			});

			// stars for new best results
			final int bestMoveTemp = bestWinningMoves;
			final int bestPtsTemp = highestWinningDealPts;
			// For example, if time and points qualify but moves do not, the time star appears at
			// 500 ms and the points star at 1000 ms.
			int crown_delay = 500;

			// The running runnables reach the star views through the mRootView field, which this
			// fragment does not clear afterwards.
			if (statsVal.curTime <= bestWinningTime) {
				QuabetraApp.postRunnable(() -> {
					View star = mRootView.findViewById(R.id.shortesttime_star);
					star.setVisibility(View.VISIBLE);
					Utils.bounceView(star, false);
				}, crown_delay);

				crown_delay += 500;
			}

			if (statsVal.curMoves <= bestMoveTemp) {
				QuabetraApp.postRunnable(() -> {
					View star = mRootView.findViewById(R.id.fewestmoves_star);
					star.setVisibility(View.VISIBLE);
					Utils.bounceView(star, false);
				}, crown_delay);

				crown_delay += 500;
			}

			if (statsVal.curDealpoints >= bestPtsTemp) {
				QuabetraApp.postRunnable(() -> {
					View star = mRootView.findViewById(R.id.bestscore_star);
					star.setVisibility(View.VISIBLE);
					Utils.bounceView(star, false);
				}, crown_delay);
			}

			boolean play_sound = Preferences.isSoundEnabled();
			// The "sound-played" flag written in onSaveInstanceState makes a recreated dialog,
			// such as after rotation, skip the win sound.
			if (savedInstanceState != null && savedInstanceState.getBoolean("sound-played", false)) {
				play_sound = false;
			}

			if (play_sound) {
				// Play win sound:
				Utils.playSound(R.raw.win);
			}
		} catch (Throwable e) {
			Debugging.reportError(e);
		}

		// Registration as the current popup happens even when setup threw, and onDismiss
		// unregisters it.
		Utils.setPopupDialog(this);

		return mRootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Any instance state saved here is marked as having played the sound already, because
		// onCreateView always plays it on first creation when sound is enabled.
		outState.putBoolean("sound-played", true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			int dialog_width = getScreenWidth();
			int dialog_height = getScreenHeight();

			// The dialog covers the whole screen with a transparent window background and cannot
			// be cancelled by back or by an outside tap, so only the buttons close it.
			getDialog().getWindow().setLayout(dialog_width, dialog_height);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().setCanceledOnTouchOutside(false);
			getDialog().setCancelable(false);
		} catch (Exception e) {
			Debugging.reportError(e);
		}
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialogInterface) {
		Utils.setPopupDialog(null);

		super.onDismiss(dialogInterface);
	}

	private View mRootView;
}
