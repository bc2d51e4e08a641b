/*
 * Shows an HTML asset, named by the "filename" argument, in a WebView inside a bottom-anchored
 * sliding dialog with an optional "title" argument. A stylesheet asset is read once per process
 * into cssStyleSheet, its @WIDTH token is set from the screen size, and it is substituted for the
 * page's {css-style} placeholder. While shown, the fragment registers itself through
 * Utils.setPopupDialog and clears that on dismiss.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;

import java.io.InputStream;

public class HtmlInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

  /**
   * Static, so the stylesheet and the width baked into it are computed on the first display and
   * reused by every later instance in the process.
   */
  private static String cssStyleSheet;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_htmlinfo, container);

    // Missing arguments or assets are caught and reported, and the view is still returned in
    // whatever state it reached.
    try {
      String title = getArguments().getString("title");
      if (!Utils.isNullOrEmpty(title)) {
        TextView titleView = view.findViewById(R.id.title);
        titleView.setTypeface(FontHelper.getHelveticaNeueBold());
        titleView.setText(title);
      }

      boolean isSoundEnabled = Preferences.isSoundEnabled();
      TextView done = view.findViewById(R.id.done);
      done.setSoundEffectsEnabled(isSoundEnabled);
      done.setTypeface(FontHelper.getHelveticaNeueMedium());

      TextView altButton = view.findViewById(R.id.alt_button);
      altButton.setTypeface(FontHelper.getHelveticaNeueMedium());

      String filename = getArguments().getString("filename");
      AssetManager assets = QuabetraApp.getAppContext().getAssets();
      String content = Utils.convertStreamToString(assets.open(filename));

      if (Utils.isNullOrEmpty(cssStyleSheet)) {

        // Width is 276 when the smallest screen width is under 360, 320 otherwise, and 480 on
        // tablet layouts regardless.
        int width = 320;
        if (Utils.getSwDp() < 360) {
          width = 276;
        }

        InputStream stream = assets.open("html/rules/quabetra.css");
        if (Utils.isTabletLayout()) {
          // The phone stylesheet stream is closed before the tablet one replaces it.
          stream.close();
          stream = assets.open("html/rules/quabetra-ipad.css");
          width = 480;
        }

        cssStyleSheet = Utils.convertStreamToString(stream);
        cssStyleSheet = cssStyleSheet.replace("@WIDTH", Integer.toString(width));
      }

      content = content.replace("{css-style}", cssStyleSheet);

      WebView webview = view.findViewById(R.id.web_content);
      // The base URL lets relative links in the HTML resolve against the app's assets folder.
      webview.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", "");
      webview.setBackgroundColor(0);

      view.findViewById(R.id.done).setOnClickListener(v -> dismissAllowingStateLoss());
    } catch (Exception ex) {
      Debugging.reportError(ex);
    }
    
    // Registration happens even if loading the content failed.
    Utils.setPopupDialog(this);

    return view;
  }
  
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
    return dialog;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    int popupHeight = getScreenHeight();
    int popupWidth = Utils.getDIP(320.0);

    if (Utils.isPortrait()) {
      popupHeight -= Utils.getDIP(24.0);
    }

    if (Utils.isTabletLayout()) {
      popupWidth = Utils.getDIP(480.0);

      if (Utils.isXLargeLayout() && Utils.isPortrait()) {
        popupHeight -= Utils.getDIP(24.0);
      }
    }

    getDialog().getWindow().setGravity(Gravity.BOTTOM);
    getDialog().getWindow().setLayout(popupWidth, popupHeight);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Unlike the stats dialog, a tap outside closes this one.
    getDialog().setCanceledOnTouchOutside(true);
    getDialog().setCancelable(true);
  }
  
  
  @Override
  public void onDismiss(DialogInterface dialog) {
    Utils.setPopupDialog(null);
    super.onDismiss(dialog);
  }

}
