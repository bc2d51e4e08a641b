/*
 * Lets the player choose, with a 0 to 100 seek bar, what percentage of deals should be winnable,
 * saving each change at once and keeping a label in sync. At 100 the label says all deals, at 0 it
 * says all random and the active game type's winning-deal cache is cleared, and otherwise it shows
 * the percentage. On dismissal the stored percentage is read back through Preferences. If it is
 * positive and the active game type has no cached winning deals, a background RequestWinningDeals
 * thread is started. A change notification is then sent under "prefAllWinningDeals".
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.data.WinningDealsCache;
import com.quabetra.freecell.helper.FontHelper;
import com.quabetra.freecell.server.RequestWinningDeals;

public class WinningDealPref extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in the mRootView field, because the seek bar listener, an
		// anonymous class, looks up the label through it.
		mRootView = inflater.inflate(R.layout.dialog_winningdealpref, container);
		final boolean sound_enabled = Preferences.isSoundEnabled();

		((TextView)mRootView.findViewById(R.id.title)).setTypeface(FontHelper.getHelveticaNeueBold());
		((TextView)mRootView.findViewById(R.id.message)).setTypeface(FontHelper.getHelveticaNeueMedium());
		((TextView)mRootView.findViewById(R.id.message2)).setTypeface(FontHelper.getHelveticaNeueMedium());
		((TextView)mRootView.findViewById(R.id.winningdeal_percentage)).setTypeface(FontHelper.getHelveticaNeueMedium());

		// The label is set from the stored value before the seek bar exists, using the same three
		// cases the listener applies later.
		final int percentage = Preferences.getWinningDealPercentage();

		if (percentage == 100) {
			((TextView)mRootView.findViewById(R.id.winningdeal_percentage)).setText(getString(R.string.winningdeal_pref_alldeals));
		} else if (percentage == 0) {
			((TextView)mRootView.findViewById(R.id.winningdeal_percentage)).setText(getString(R.string.winningdeal_pref_allrandom));
		} else {
			((TextView)mRootView.findViewById(R.id.winningdeal_percentage)).setText(percentage + "% " + getString(R.string.winningdeal_pref_title));
		}

		final SeekBar seekBar = ((SeekBar)mRootView.findViewById(R.id.seekbar));
		// The listener is attached after setProgress, so setting the initial position does not
		// rewrite the preference or clear the cache.
		seekBar.setProgress(Preferences.getWinningDealPercentage());
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Every step while dragging is written straight to the preference, so the value is
				// stored even if the dialog is closed some other way than Done.
				Utils.setSimplePref("prefWinningDealPercentage", progress);

				if (progress == 100) {
					((TextView)mRootView.findViewById(R.id.winningdeal_percentage)).setText(getString(R.string.winningdeal_pref_alldeals));
				} else if (progress == 0) {
					// Moving to 0 discards the cached winning deals for the active game type;
					// moving back above 0 later relies on onDismiss to fetch them again.
					WinningDealsCache.getInstance(GameCache.getInstance().getActiveGameType()).clear();

					((TextView)mRootView.findViewById(R.id.winningdeal_percentage)).setText(getString(R.string.winningdeal_pref_allrandom));
				} else {
					((TextView)mRootView.findViewById(R.id.winningdeal_percentage)).setText(progress + "% " + getString(R.string.winningdeal_pref_title));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Done uses dismissAllowingStateLoss, so it still closes the dialog if the activity has
		// already saved its state, and onDismiss still runs.
		final TextView done_button = ((TextView)mRootView.findViewById(R.id.done));
		done_button.setSoundEffectsEnabled(sound_enabled);
		done_button.setTypeface(FontHelper.getHelveticaNeueMedium());
		done_button.setOnClickListener(view -> dismissAllowingStateLoss());

		return mRootView;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialogInterface) {
		// The percentage is re-read from Preferences rather than taken from the seek bar, so this
		// decision uses the value most recently stored.
		final int percentage = Preferences.getWinningDealPercentage();

		if (percentage > 0) {
			final int gameId = GameCache.getInstance().getActiveGameType();
			final WinningDealsCache cache = WinningDealsCache.getInstance(gameId);

			// Fetch winning deals when none are cached
			if (!cache.hasWinningDeals()) {
				// The request runs on a plain new thread, so the dialog closes without waiting for
				// it; the second constructor argument is passed as null.
				new Thread(new RequestWinningDeals(gameId, null)).start();
			}
		}

		// The notification is sent on every dismissal, whether or not the value changed, and it is
		// sent before super.onDismiss.
		Preferences.notifyChange("prefAllWinningDeals", percentage);
		super.onDismiss(dialogInterface);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The dialog fades in and out through the FadeDialogAnimation window style.
		dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		int dialog_width = Utils.getDIP(320);
		// Phones get 320 by 340 dp and the tablet layout 480 by 460 dp, taller than the
		// WinningDeal popup to make room for the seek bar.
		int dialog_height = Utils.getDIP(340);

		if (Utils.isTabletLayout()) {
			dialog_width = Utils.getDIP(480);
			dialog_height = Utils.getDIP(460);
		}

		getDialog().getWindow().setLayout(dialog_width, dialog_height);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().setCancelable(true);
	}

	/**
	 * This field is assigned in onCreateView and read by the seek bar listener for as long as the
	 * view exists.
	 */
	private View mRootView;
}
