/*
 * Base for dialogs: it binds a typed callback on attach, applies the status-bar preference to the
 * dialog window once the activity exists, and shows server errors in a Message dialog. The
 * callback is the target fragment if one is set, otherwise the host context, and is dropped on
 * detach. The screen-size helpers prefer the host AbsBaseActivity's values over Utils.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.quabetra.freecell.Utils;
import com.quabetra.freecell.activity.AbsBaseActivity;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.server.ServerBase;

import java.util.Objects;

public class BaseDialogFragment<CALLBACK> extends DialogFragment {
  /**
   * Type argument for dialogs that need no callback.
   */
  public interface NoInterface {
  }

  protected CALLBACK dialogCallback = null;

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);

    updateNavigation(Preferences.isStatusBarEnabled());
  }

  /**
   * CALLBACK is erased, so these casts check nothing at runtime; a host of the wrong type fails
   * only where a subclass uses the callback.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (getTargetFragment() != null) {
      dialogCallback = (CALLBACK) getTargetFragment();
    } else {
      dialogCallback = (CALLBACK) context;
    }
  }

  @Override
  public void onDetach() {
    dialogCallback = null;
    super.onDetach();
  }

  /**
   * The height is 200 dp, or 240 dp on tablets. Title, message and height go to Message as
   * arguments, and it is shown under the tag "popup", which needs an attached activity.
   */
  protected void showRequestError(ServerBase task, int what) {
    String msg = task.getResponeString();
    // Without the server's text, the status code is shown: "404: ", or "500: Internal server error".
    if (TextUtils.isEmpty(msg)) {
      msg = what + ": " + (what == 500 ? "Internal server error" : "");
    }

    int height = Utils.getDIP(200);

    if (Utils.isTabletLayout()) {
      height = Utils.getDIP(240);
    }

    Bundle b = new Bundle();
    b.putString("title", "Error");
    b.putString("message", msg);
    b.putInt("height", height);

    Message dlg = new Message();
    dlg.setArguments(b);

    dlg.show(getActivity().getSupportFragmentManager(), "popup");
  }

  protected int getScreenHeight() {
    if (getActivity() instanceof AbsBaseActivity) {
      return ((AbsBaseActivity) getActivity()).getScreenHeight();
    }

    return Utils.getScreenHeight();
  }

  protected int getScreenWidth() {
    if (getActivity() instanceof AbsBaseActivity) {
      return ((AbsBaseActivity) getActivity()).getScreenWidth();
    }

    return Utils.getScreenWidth();
  }

  /**
   * Needs getDialog() and its window to exist. When enabled, all flags are cleared so the bars
   * show. Otherwise the bars are hidden, and the listener, which captures enabled, hides them
   * again when they return.
   */
  protected void updateNavigation(boolean enabled) {
    View decorView = getDialog().getWindow().getDecorView();

    if (enabled) {
      decorView.setSystemUiVisibility(0);

    } else {
      hideSystemUI();
    }

    decorView.setOnSystemUiVisibilityChangeListener(
            visibility -> {
              // Note that system bars will only be "visible" if none of the
              // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
              switch (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) {
                case 0:
                  if (!enabled) {
                    hideSystemUI();
                  }
                  break;
              }
            });
  }

  private void hideSystemUI() {
    // Throws NullPointerException if there is no dialog; a null window is skipped.
    Window wnd = Objects.requireNonNull(getDialog()).getWindow();
    if (wnd != null) {
      View decorView = wnd.getDecorView();

      decorView.setSystemUiVisibility(
              // Set the content to appear under the system bars so that the
              // content doesn't resize when the system bars hide and show.
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }
}
