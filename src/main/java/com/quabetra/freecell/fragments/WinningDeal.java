/*
 * Shows a popup describing one specific winnable deal, reading the game name and a parcelled deal
 * record from the fragment arguments and filling in its deal id, fewest moves and shortest time as
 * "m:ss". The view setup, dialog animation and window sizing run as separate lifecycle callbacks.
 * The fragment registers itself through Utils.setPopupDialog while showing and clears that on
 * dismissal. It also broadcasts ACTION_POPUP_CLOSED when closed, and ACTION_SHOW_RULES when the
 * rules button is used.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;

public class WinningDeal extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is local here, so every widget lookup and listener is wired up inside this
		// method.
		final View mRootView = inflater.inflate(R.layout.dialog_winningdeal, container);
		// The sound preference is read once, so toggling it while the dialog is open does not
		// change the buttons' click sounds.
		final boolean sound_enabled = Preferences.isSoundEnabled();

		((TextView)mRootView.findViewById(R.id.dialog_title)).setTypeface(FontHelper.getHelveticaNeueBold());
		TextView done_button = ((TextView)mRootView.findViewById(R.id.done));
		done_button.setSoundEffectsEnabled(sound_enabled);
		done_button.setTypeface(FontHelper.getHelveticaNeueMedium());
		done_button.setOnClickListener(view -> dismiss());

		TextView rules_button = ((TextView)mRootView.findViewById(R.id.rules));
		rules_button.setSoundEffectsEnabled(sound_enabled);
		rules_button.setTypeface(FontHelper.getHelveticaNeueMedium());
		// The dialog is dismissed first and the rules request goes out as a broadcast, so whatever
		// handles ACTION_SHOW_RULES opens the rules without this fragment knowing about it.
		rules_button.setOnClickListener(view -> {
			dismiss();

			Intent intent = new Intent(Constants.ACTION_SHOW_RULES);
			getActivity().sendBroadcast(intent);
		});

		// Both values come from arguments the caller must supply; if "game-name" is missing while
		// a deal is present, the replace call below receives a null replacement.
		String GameName = getArguments().getString("game-name");
		com.quabetra.freecell.data.WinningDeal winningDeal_data = getArguments().getParcelable("winning-deal");

		// Without a deal record, the deal id and message views keep whatever text the layout gives
		// them.
		if (winningDeal_data != null) {
			long sec_long = winningDeal_data.getShortestWinningTime();
			// The long time in seconds is narrowed to int, then split into whole minutes and
			// leftover seconds; for example, 125 gives min 2 and sec 5.
			int sec = (int)sec_long;
			int min = sec / 60;
			sec -= (min * 60);

			final StringBuilder str = new StringBuilder();
			// Both branches end in "minutes:", so zero minutes still prints "0:"; for example, 45
			// seconds starts as "0:".
			if (min > 0) {
				str.append(min);
				str.append(":");
			} else {
				str.append("0:");
			}
			// Seconds below ten get a leading zero, so 125 seconds reads "2:05" and 45 seconds
			// reads "0:45".
			if (sec < 10) {
				str.append("0");
			}

			str.append(sec);

			TextView dealid = ((TextView)mRootView.findViewById(R.id.deal_id));
			dealid.setTypeface(FontHelper.getHelveticaNeueMedium());
			// The localized templates carry {gamename}, {dealid}, {moves} and {time} placeholders,
			// which are filled by plain string replacement.
			dealid.setText(getString(R.string.winningdeal_dealid).replace("{gamename}", GameName).replace("{dealid}", Integer.toString(winningDeal_data.getDealId())));

			TextView message = ((TextView)mRootView.findViewById(R.id.deal_message));
			message.setTypeface(FontHelper.getHelveticaNeueMedium());
			message.setText(getString(R.string.winningdeal_message).replace("{moves}", Integer.toString(winningDeal_data.getFewestWinningMoves())).replace("{time}", str.toString()));
		}

		// The fragment is registered as the current popup here and unregistered in onDismiss, so
		// the two calls must stay paired.
		Utils.setPopupDialog(this);

		return mRootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Setting the window animation on the created dialog makes it fade in and out using the
		// FadeDialogAnimation style.
		dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;

		return dialog;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialogInterface) {
		Utils.setPopupDialog(null);
		
		// The broadcast needs a Context, so it is skipped when the fragment is already detached
		// from its activity.
		if (getActivity() != null) {
			Intent intent = new Intent(Constants.ACTION_POPUP_CLOSED);
			getActivity().sendBroadcast(intent);
		}

		super.onDismiss(dialogInterface);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The window is a fixed 320 by 320 dp on phones, or 480 by 440 dp in the tablet layout,
		// converted to pixels by Utils.getDIP.
		int dialog_width = Utils.getDIP(320);
		int dialog_height = Utils.getDIP(320);

		if (Utils.isTabletLayout()) {
			dialog_width = Utils.getDIP(480);
			dialog_height = Utils.getDIP(440);
		}

		getDialog().getWindow().setLayout(dialog_width, dialog_height);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Unlike the full-screen win dialogs, this popup can be closed by back or by an outside
		// tap, and both routes still pass through onDismiss.
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().setCancelable(true);
	}
}
