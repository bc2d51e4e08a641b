/*
 * Shows a popup describing the deal about to be played. When a winning deal is passed in the
 * arguments, it shows the deal id, the fewest winning moves and the shortest winning time.
 * Otherwise it shows random-deal text and hides the id row. The done button dismisses the popup,
 * the redeal button dismisses it and then calls the listener, and the checkbox reports each change
 * through the listener. While the popup is shown it is registered through Utils.setPopupDialog,
 * and onDismiss clears that and broadcasts ACTION_POPUP_CLOSED. The window size depends on the
 * tablet layout and on mDeal, which onCreateView assigns before onActivityCreated reads it.
 */
package com.quabetra.freecell.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.data.WinningDeal;
import com.quabetra.freecell.helper.FontHelper;

public class DealPreview extends BaseDialogFragment<DealPreview.DealPreviewListener> {

    /**
     * Implemented by the host to react to the controls: onRedeal comes from the redeal button, and
     * onDealPreviewChanged comes from the checkbox with its new checked state.
     */
    public interface DealPreviewListener {
        public void onRedeal();
        public void onDealPreviewChanged(boolean show);
    }

    /**
     * Read from the "winning-deal" argument in onCreateView. Null means a random deal, which
     * changes both the text shown and the window height chosen in onActivityCreated.
     */
    private WinningDeal mDeal;

    //==================================================================================
    // Public Methods
    //==================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frame = inflater.inflate(R.layout.dialog_dealpreview, container);
        // Default name, replaced by the "game-name" argument whenever arguments are present.
        String gameName = "FreeCell";

        // determine whether the sound is on
        final boolean soundOn = Preferences.isSoundEnabled();

        TextView title = (TextView) frame.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView done = (TextView) frame.findViewById(R.id.done);
        done.setSoundEffectsEnabled(soundOn);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener((View v) -> dismissAllowingStateLoss());

        TextView redeal = (TextView) frame.findViewById(R.id.redeal);
        redeal.setSoundEffectsEnabled(soundOn);
        redeal.setTypeface(FontHelper.getHelveticaNeueMedium());
        redeal.setOnClickListener((View v) -> {
            // The dialog is dismissed first, and only then is the listener, if one is set, asked
            // to redeal.
            this.dismissAllowingStateLoss();
            if (dialogCallback != null)
                dialogCallback.onRedeal();
        });

        CheckBox cb = (CheckBox) frame.findViewById(R.id.cb_dealpreview);
        cb.setSoundEffectsEnabled(soundOn);
        cb.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Fires on every change of checked state and passes the new value b to the listener when
        // one is set.
        cb.setOnCheckedChangeListener((compoundButton, b) -> {
            if (dialogCallback != null) dialogCallback.onDealPreviewChanged(b);
        });

        if (getArguments() != null) {
            mDeal = getArguments().getParcelable("winning-deal");
            gameName = getArguments().getString("game-name");
        }
        else
            mDeal = null;

        if (mDeal != null) {
            // The time is cast to whole seconds and split into m:ss. For example, 125 gives
            // minutes 2 and seconds 5, producing "2:05", and 45 gives "0:45".
            int time = (int)mDeal.getShortestWinningTime();
            int minutes = time / 60;
            int seconds = time - 60 * minutes;
            StringBuilder sb_time = new StringBuilder();
            // With zero minutes "0:" is written explicitly, so the result always has a minutes
            // part.
            if (minutes > 0)
                sb_time.append(minutes).append(":");
            else
                sb_time.append("0:");
            // Pads single-digit seconds to two digits, so 5 becomes "05".
            if (seconds < 10)
                sb_time.append("0");
            sb_time.append(seconds);

            TextView id = (TextView)frame.findViewById(R.id.deal_id);
            id.setTypeface(FontHelper.getHelveticaNeueMedium());
            // The string resource carries {gamename} and {dealid} placeholders, which are filled
            // with plain String.replace.
            String txt = getString(R.string.winningdeal_dealid);
            txt = txt.replace("{gamename}", gameName);
            txt = txt.replace("{dealid}", Integer.toString(mDeal.getDealId()));
            id.setText(txt);

            TextView msg = (TextView)frame.findViewById(R.id.deal_message);
            msg.setTypeface(FontHelper.getHelveticaNeueMedium());
            // Fills the {moves} and {time} placeholders, using the m:ss string built above for the
            // time.
            txt = getString(R.string.winningdeal_preview_message);
            txt = txt.replace("{moves}", Integer.toString(mDeal.getFewestWinningMoves()));
            txt = txt.replace("{time}", sb_time.toString());
            msg.setText(txt);
        }
        else {
            // Random-deal path: the title and message switch to the random-deal strings, and the
            // deal id view is set to GONE so it takes no space.
            title.setText(R.string.randomdeal_title);
            TextView msg = (TextView)frame.findViewById(R.id.deal_message);
            msg.setTypeface(FontHelper.getHelveticaNeueMedium());
            msg.setText(R.string.randomdeal_preview_message);
            frame.findViewById(R.id.deal_id).setVisibility(View.GONE);
        }

        // Marks this as the current popup; onDismiss resets it to null.
        Utils.setPopupDialog(this);
        return frame;
    }

    //==================================================================================
    // Overrides
    //==================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // Gives the dialog created by the base class a fade animation through its window
        // attributes.
        dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;

        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the popup registration, then announces the closure by broadcast. The broadcast is
        // skipped if the fragment is no longer attached to an activity.
        Utils.setPopupDialog(null);

        final Activity activity = getActivity();
        if (activity != null)
            activity.sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));

        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizes are in dp and converted by Utils.getDIP. A phone gets 320x360 and a tablet
        // 480x480; without a deal, the height drops to 300 on a phone or 400 on a tablet.
        int w = Utils.getDIP(320);
        int h = Utils.getDIP(360);

        if (Utils.isTabletLayout()) {
            w = Utils.getDIP(480);
            h = Utils.getDIP(480);
        }
        // Depends on onCreateView having already set mDeal from the arguments.
        if (mDeal == null)
            h = Utils.isTabletLayout() ? Utils.getDIP(400) : Utils.getDIP(300);

        getDialog().getWindow().setLayout(w, h);
        // Replaces the default window background with a transparent one.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside the dialog or pressing back cancels it, which also leads to onDismiss.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
