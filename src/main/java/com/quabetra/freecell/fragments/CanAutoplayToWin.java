package com.quabetra.freecell.fragments;

import android.content.DialogInterface;
import android.content.Intent;

import com.quabetra.freecell.Utils;

public class CanAutoplayToWin extends Message {

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Clears the popup and broadcasts the close before the base dismiss handling runs.
    Utils.setPopupDialog(null);

    if (getActivity() != null) {
      getActivity().sendBroadcast(new Intent("com.quabetra.freecell.popup_closed"));
    }
    super.onDismiss(dialog);
  }
}
