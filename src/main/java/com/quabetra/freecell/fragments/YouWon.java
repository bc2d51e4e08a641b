package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;

/**
 * Shows a full-screen win screen with the spider win sound. After 3000 ms it either plays a board
 * winning animation or opens WinningStats, then closes itself. A tap before then opens
 * WinningStats at once and removes the pending runnable, so the two paths do not both run.
 */
public class YouWon extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
	/**
	 * Used only as the log tag when the delayed step finds the game no longer active.
	 */
	private static final String TAG = "YouWon";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.dialog_youwon, container);
		final boolean sound_enabled = Preferences.isSoundEnabled();

		mRootView.setSoundEffectsEnabled(sound_enabled);

		mRootView.setOnClickListener(v -> {
			try {
				final WinningStats frag = new WinningStats();
				// The stats dialog is shown before this one is dismissed, and the pending runnable
				// is removed so it cannot also show stats or start an animation later.
				frag.show(getActivity().getSupportFragmentManager(), "winning-status");
				
				// Clean up.
				QuabetraApp.removeRunnable(mShowAnimationRunnable);

				dismissAllowingStateLoss();
			} catch (Exception e) {
				Debugging.reportError(e);
			}
		});

		// The runnable is posted on each view creation and is removed only by the tap handler, so
		// it otherwise fires 3000 ms later and dismisses this dialog itself.
		QuabetraApp.postRunnable(mShowAnimationRunnable, 3000);

		// Play 'spider win' sound.
		Utils.playSound(R.raw.win_spider);

		return mRootView;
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

			getDialog().getWindow().setLayout(dialog_width, dialog_height);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().setCanceledOnTouchOutside(false);
			// Back and outside taps are disabled, so the dialog ends only through the tap handler
			// or the delayed runnable.
			getDialog().setCancelable(false);
		} catch (Exception e) {
			Debugging.reportError(e);
		}
	}

	/**
	 * Every branch ends with dismissAllowingStateLoss; when the game is inactive, the board is
	 * only marked as animation-interrupted and no stats dialog is opened.
	 */
	private final Runnable mShowAnimationRunnable = () -> {
		try {
			if (!QuabetraApp.isGameActive()) {
				// The game is no longer active.
				Debugging.d(TAG, "Game not active. Ignore animation...");

				// Mark the winning animation as interrupted:
				QuabetraApp.getGameBoard().setAnimationInterrupted();
			} else {
				if (Preferences.isWinningAnimationEnabled()) {
					// Type 1 is used whenever the "winAnimationSequence" preference is null or
					// empty.
					int AnimationType = 1;

					String pref = Utils.getSimplePref("winAnimationSequence", null);

					if (!Utils.isNullOrEmpty(pref)) {
						String[] numbers = pref.split(",");

						// The stored index is wrapped by the list length, advanced by one and
						// reset to 0 after the last entry; for example, with "2,5,3" and stored
						// index 4, index 1 is used, "5" is chosen and 2 is stored.
						int index = Utils.getSimplePref("animationIndex", 0) % numbers.length;

						if (index < numbers.length-1) {
							Utils.setSimplePref("animationIndex", index+1);
						} else {
							Utils.setSimplePref("animationIndex", 0);
						}

						AnimationType = Utils.ParseInteger(numbers[index]);
					}

					// Show animation:
					QuabetraApp.getGameBoard().doWinningAnimation(AnimationType);
				} else {
					// Show winning stats.
					try {
						final WinningStats frag = new WinningStats();
						// With winning animations turned off, the stats dialog is opened here
						// instead, under the same "winning-status" tag that the tap handler uses.
						frag.show(getActivity().getSupportFragmentManager(), "winning-status");
					} catch (Exception e) {
						Debugging.reportError(e);
					}
				}
			}

			// Close this dialog.
			dismissAllowingStateLoss();
		} catch (Exception e) {
			Debugging.reportError(e);
		}
	};
}
