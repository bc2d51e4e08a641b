/*
 * Shows a full-screen welcome dialog that closes on a tap anywhere on its view. Closing it marks
 * "welcome-shown" and "whatsnew-shown-30" as shown in simple preferences and turns on the autoplay
 * hint and autoplay-to-win settings. Card hints are initialized only on the first close.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.helper.FontHelper;

public class Tutorial extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        final View popup = inflater.inflate(R.layout.dialog_tutorial, container);
        // Back and outside taps are disabled in onActivityCreated, so a tap on the view is the
        // only way to close it.
        popup.setOnClickListener(v -> dismissAllowingStateLoss());
        final TextView title = popup.findViewById(R.id.welcome_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        final TextView message = popup.findViewById(R.id.welcome_message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());
        return popup;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Read before the flag is written on the next line; reversing the order would make
        // firstRun always false.
        final boolean firstRun = !Utils.getSimplePref("welcome-shown", false);
        Utils.setSimplePref("welcome-shown", true);
        // These preferences are written on every close, not only the first.
        Utils.setSimplePref("whatsnew-shown-30", true);
        Utils.setSimplePref("prefAutoplayHint", true);
        Utils.setSimplePref("prefAutoplayToWin", true);

        // Only the first close, when "welcome-shown" was still false, initializes card hints.
        if (firstRun) {
            QuabetraApp.initializeCardHints();
        }

        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.ScaleDialogAnimation;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog covers the whole screen, and the content behind it is dimmed at 0.8 through
        // FLAG_DIM_BEHIND.
        int width = getScreenWidth();
        int height = getScreenHeight();
        final Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = 0.8f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
    }
}
