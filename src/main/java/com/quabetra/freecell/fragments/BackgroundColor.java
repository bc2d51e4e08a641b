/*
 * Bottom dialog for picking the table background. Twelve colour swatches store indexes 0 to 5,
 * either plain or with a darken flag, and six image tiles store indexes 6 to 11 with darken off.
 * Each tap saves the choice to preferences and broadcasts ACTION_UPDATE_BKGND_COLOR while the
 * dialog stays open. The dialog registers itself through Utils.setPopupDialog when its view is
 * built; on dismiss it clears that and broadcasts ACTION_POPUP_CLOSED.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.view.RoundedImageView;

public class BackgroundColor extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
  private static final String TAG = "BackgroundColor";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.dialog_backgroundcolor, container);

    // Plain swatches: the index alone selects the colour, and darken is stored as false.
    rootView.findViewById(R.id.color_0).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(0);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_1).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(1);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_2).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(2);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_3).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(3);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_4).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(4);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_5).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(5);
      updateBackground(false);
    });

    // Dark swatches reuse indexes 0 to 5; a black filter at alpha 160 of 255, about 63 percent,
    // previews the darkening, and a click stores darken as true.
    RoundedImageView color_0_dk = (RoundedImageView) rootView.findViewById(R.id.color_0_dk);
    color_0_dk.setColorFilter(Color.argb(160, 0, 0, 0));
    color_0_dk.setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(0);
      updateBackground(true);
    });
    RoundedImageView color_1_dk = (RoundedImageView) rootView.findViewById(R.id.color_1_dk);
    color_1_dk.setColorFilter(Color.argb(160, 0, 0, 0));
    color_1_dk.setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(1);
      updateBackground(true);
    });
    RoundedImageView color_2_dk = (RoundedImageView) rootView.findViewById(R.id.color_2_dk);
    color_2_dk.setColorFilter(Color.argb(160, 0, 0, 0));
    color_2_dk.setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(2);
      updateBackground(true);
    });
    RoundedImageView color_3_dk = (RoundedImageView) rootView.findViewById(R.id.color_3_dk);
    color_3_dk.setColorFilter(Color.argb(160, 0, 0, 0));
    color_3_dk.setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(3);
      updateBackground(true);
    });
    RoundedImageView color_4_dk = (RoundedImageView) rootView.findViewById(R.id.color_4_dk);
    color_4_dk.setColorFilter(Color.argb(160, 0, 0, 0));
    color_4_dk.setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(4);
      updateBackground(true);
    });
    RoundedImageView color_5_dk = (RoundedImageView) rootView.findViewById(R.id.color_5_dk);
    color_5_dk.setColorFilter(Color.argb(160, 0, 0, 0));
    color_5_dk.setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(5);
      updateBackground(true);
    });

    // Image backgrounds continue the index from 6 and always clear the darken flag.
    rootView.findViewById(R.id.color_hillside).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(6);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_seagulls).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(7);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_butterflies).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(8);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_sunset).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(9);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_africa).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(10);
      updateBackground(false);
    });
    rootView.findViewById(R.id.color_space).setOnClickListener((v) -> {
      Preferences.setBackgroundColorIndex(11);
      updateBackground(false);
    });

    Utils.setPopupDialog(this);
    return rootView;
  }

  /**
   * Writes the darken flag before broadcasting, so receivers reading preferences see it along with
   * the index the caller already stored. The broadcast is skipped when the fragment has no
   * activity.
   */
  private void updateBackground(boolean darken) {
    Utils.setSimplePref("darken-background", darken);
    if (getActivity() != null) {
      getActivity().sendBroadcast(new Intent(Constants.ACTION_UPDATE_BKGND_COLOR));
    }
  }

  /**
   * Only adds the slide animation style to the dialog's window.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = super.onCreateDialog(savedInstanceState);
    dlg.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation500;
    return dlg;
  }

  /**
   * Sizes the window once the dialog exists: full screen width, anchored at the bottom, 150 dp
   * tall or 240 dp on large and extra-large layouts. A dimAmount of 0 with FLAG_DIM_BEHIND leaves
   * the content behind undimmed, and the transparent drawable removes the default window
   * background.
   */
  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);

    int height = Utils.getDIP(150);

    if (Utils.isXLargeLayout() || Utils.isLargeLayout()) {
      height = Utils.getDIP(240);
    }

    Window wnd = getDialog().getWindow();
    if (wnd != null) {
      WindowManager.LayoutParams p = wnd.getAttributes();

      p.dimAmount = 0.0f;
      p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

      wnd.setAttributes(p);
      wnd.setGravity(Gravity.BOTTOM);
      wnd.setLayout(Utils.getScreenWidth(), height);

      wnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Dismissal by an outside tap or back also runs onDismiss.
      getDialog().setCanceledOnTouchOutside(true);
      getDialog().setCancelable(true);
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Clears the popup registration made in onCreateView before notifying listeners.
    Utils.setPopupDialog(null);

    if (getActivity() != null) {
      getActivity().sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));
    }
    super.onDismiss(dialog);
  }
}
