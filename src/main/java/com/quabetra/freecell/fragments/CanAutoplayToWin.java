/*
 * Message dialog that, on dismiss, clears the registered popup and broadcasts ACTION_POPUP_CLOSED
 * before the normal dismiss handling.
 */
package com.quabetra.freecell.fragments;

import android.content.DialogInterface;
import android.content.Intent;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Utils;

public class CanAutoplayToWin extends Message {

  @Override
  public void onDismiss(DialogInterface dialog) {
    Utils.setPopupDialog(null);

    if (getActivity() != null) {
      getActivity().sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));
    }
    super.onDismiss(dialog);
  }
}
