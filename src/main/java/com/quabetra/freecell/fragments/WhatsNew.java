/*
 * Shows a dialog listing what's new. It closes through its done button, the back key or a tap
 * outside.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;

public class WhatsNew extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View popup = inflater.inflate(R.layout.dialog_whatsnew, container);
        final boolean soundEnabled = Preferences.isSoundEnabled();
        final TextView title = popup.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        final TextView message = popup.findViewById(R.id.dialog_message);
        message.setTypeface(FontHelper.getHelveticaNeueBold());
        final TextView done = popup.findViewById(R.id.done);
        // The done button clicks silently when sound is turned off in Preferences.
        done.setSoundEffectsEnabled(soundEnabled);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(v -> dismissAllowingStateLoss());
        return popup;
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
        int width;
        int height;
        // Sizes are chosen in dp and converted once below: 480 x 450 on tablet layouts and 320 x
        // 400 otherwise.
        if (Utils.isTabletLayout()) {
            width = 480;
            height = 450;
        } else {
            width = 320;
            height = 400;
        }
        // getDIP turns the dp values into the pixel sizes that setLayout expects.
        width = Utils.getDIP(width);
        height = Utils.getDIP(height);
        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog also closes on back or an outside tap, with the same effect as pressing done.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
