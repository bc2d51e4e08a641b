/*
 * Shows an HTML page from the app's assets in a WebView inside a fixed-size popup with a single
 * done button. It registers with Utils.setPopupDialog while its view is built. On dismiss it
 * clears that registration and broadcasts ACTION_POPUP_CLOSED. It reports nothing to a listener.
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
import android.webkit.WebView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;

import java.io.InputStream;

public class PlayerAccountInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gameinfo, container);

        try {
            // Tablet and large layouts load the alternative page; every other layout loads
            // info_account.html.
            String baseWebFolder = Utils.isTabletLayout() || Utils.isLargeLayout() ? "html/info/info_account_ipad.html" : "html/info/info_account.html";
            InputStream stream = QuabetraApp.getAppContext().getAssets().open(baseWebFolder);
            String htmlString = Utils.convertStreamToString(stream);

            WebView webContent = (WebView) view.findViewById(R.id.web_content);
            // The HTML is passed as a string, not as an asset URL, with UTF-8 declared as its
            // encoding.
            webContent.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");
            webContent.setBackgroundColor(Color.parseColor("#00000000"));

            View done = view.findViewById(R.id.done);
            done.setSoundEffectsEnabled(Preferences.isSoundEnabled());
            done.setOnClickListener(v -> dismissAllowingStateLoss());
        } catch (Exception e) {
            Debugging.reportError(e);
        }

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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The size is always 320x600 before Utils.getDIP; unlike the other popups, it does not
        // change on tablet layouts.
        int baseWidth = 320;
        int baseHeight = 600;
        int width = Utils.getDIP(baseWidth);
        int height = Utils.getDIP(baseHeight);

        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));
        }
        super.onDismiss(dialog);
    }
}
