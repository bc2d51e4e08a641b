/*
 * Reuses the HtmlInfo popup and, when its alt_button view is a TextView, turns it into a visible
 * tour button. Tapping it dismisses the popup and, after a delay of 100 passed to
 * QuabetraApp.postRunnable, broadcasts ACTION_SHOW_TUTORIAL. On dismissal it clears the popup
 * registration and broadcasts ACTION_POPUP_CLOSED when still attached to an activity.
 */
package com.quabetra.freecell.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;

public class GameRules extends HtmlInfo {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frame = super.onCreateView(inflater, container, savedInstanceState);

        final View tourBtn = frame.findViewById(R.id.alt_button);
        // The instanceof test also rejects a null view, so a layout without alt_button is returned
        // unchanged.
        if (tourBtn instanceof TextView) {
            ((TextView)tourBtn).setText(R.string.tour);
            tourBtn.setVisibility(View.VISIBLE);
            tourBtn.setSoundEffectsEnabled(Preferences.isSoundEnabled());
            tourBtn.setOnClickListener((View v) -> {
                dismissAllowingStateLoss();
                // The broadcast goes through the application context, so it does not depend on
                // this fragment still being attached once the delayed runnable runs after
                // dismissal.
                QuabetraApp.postRunnable(() ->
                        QuabetraApp.getAppContext().sendBroadcast(new Intent (Constants.ACTION_SHOW_TUTORIAL)), 100);
            });
        }

        return frame;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the current popup before the closed broadcast, matching the other popups'
        // dismissal order.
        Utils.setPopupDialog(null);

        final Activity activity = getActivity();
        if (activity != null) activity.sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));

        super.onDismiss(dialog);
    }
}
