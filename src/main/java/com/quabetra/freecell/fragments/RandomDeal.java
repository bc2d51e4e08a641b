/*
 * Shows a popup of fixed text with two buttons. Done only closes it; rules closes it and
 * broadcasts ACTION_SHOW_RULES so another part of the app can respond. The popup registers with
 * Utils.setPopupDialog while its view is built, and on dismiss clears that registration and
 * broadcasts ACTION_POPUP_CLOSED. It takes no listener.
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

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;

public class RandomDeal extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_randomdeal, container);

        // The setting is read once, so both buttons use the sound setting in force when the view
        // was built.
        boolean soundEnabled = Preferences.isSoundEnabled();

        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView message = (TextView) view.findViewById(R.id.deal_message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());

        TextView done = (TextView) view.findViewById(R.id.done);
        done.setSoundEffectsEnabled(soundEnabled);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(v -> dismissAllowingStateLoss());

        TextView rules = (TextView) view.findViewById(R.id.rules);
        rules.setSoundEffectsEnabled(soundEnabled);
        rules.setTypeface(FontHelper.getHelveticaNeueMedium());
        rules.setOnClickListener(v -> {
            // Dismissal is requested first and the broadcast is sent right after. getActivity() is
            // used here without a null check, so the fragment must still be attached when the
            // button is clicked.
            dismissAllowingStateLoss();
            getActivity().sendBroadcast(new Intent(Constants.ACTION_SHOW_RULES));
        });

        Utils.setPopupDialog(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The size is 320x300 before Utils.getDIP, or 480x400 on tablet layouts. Back and outside
        // touches also close the popup, and they still go through onDismiss and its broadcast.
        int baseWidth = 320;
        int baseHeight = 300;
        if (Utils.isTabletLayout()) {
            baseWidth = 480;
            baseHeight = 400;
        }
        int width = Utils.getDIP(baseWidth);
        int height = Utils.getDIP(baseHeight);

        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
