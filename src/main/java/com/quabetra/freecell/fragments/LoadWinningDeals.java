/*
 * Shows an uncancellable spinner dialog while fetching winning deals for the "gametype" argument.
 * If a deal config was fetched within the TTL, it requests the deals directly; otherwise it
 * requests the config first, stores the time it arrived and then requests the deals. Success
 * broadcasts ACTION_DEALS_LOADED and dismisses the dialog. An error shows a Message popup
 * targeting this fragment and dismisses, and that popup's button broadcasts
 * ACTION_LOAD_RANDOM_DEAL.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;
import com.quabetra.freecell.server.HttpRequestListener;
import com.quabetra.freecell.server.RequestDealConfig;
import com.quabetra.freecell.server.RequestWinningDeals;
import com.quabetra.freecell.server.ServerBase;

public class LoadWinningDeals extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements HttpRequestListener, Message.MessageButtonListener {

  private int mGameType;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mGameType = getArguments().getInt("gametype");
    View view = inflater.inflate(R.layout.dialog_loadwinningdeals, container);

    TextView text = view.findViewById(R.id.dialog_title);
    text.setTypeface(FontHelper.getHelveticaNeueBold());

    text = view.findViewById(R.id.dialog_message);
    text.setTypeface(FontHelper.getHelveticaNeueMedium());

    TextView cancel = view.findViewById(R.id.cancel);
    cancel.setTypeface(FontHelper.getHelveticaNeueMedium());
    cancel.setOnClickListener(v -> dismissAllowingStateLoss());

    Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation);
    // Spins until the dialog is dismissed.
    rotate.setRepeatCount(Animation.INFINITE);
    view.findViewById(R.id.spinner).startAnimation(rotate);

    long now = System.currentTimeMillis();
    long lastDealConfig = Utils.getSimplePref("last-deal-config", 0L);
    int ttl = Preferences.getWinningDealsTtl();

    // if ttl hasn't expired, make request to get winning deals.
    if (lastDealConfig != 0 && (lastDealConfig + ttl) >= now) {
      new Thread(new RequestWinningDeals(mGameType, this)).start();
    } else {
      new Thread(new RequestDealConfig(this)).start();
    }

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

    int popupWidth = Utils.getDIP(320.0);
    int popupHeight = Utils.getDIP(280.0);

    getDialog().getWindow().setLayout(popupWidth, popupHeight);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getDialog().setCanceledOnTouchOutside(false);
    // Neither back nor an outside tap closes it, so the Cancel button or a finished request is the
    // only way out.
    getDialog().setCancelable(false);
  }


  @Override
  public void onStartProgress(ServerBase response) {}


  @Override
  public void onFinishedProgress(ServerBase response, int responseCode) {
    // Results arriving after the fragment is gone are ignored.
    if (getActivity() != null && isAdded()) {
      if (response.isResponseError()) {
        if (getActivity() != null) {
          Message message = Message.newInstance(0);
          Bundle bundle = message.getArguments();
          if (bundle != null) {
            bundle.putString("message", getString(R.string.loadwinningdeals_error_message));
            // The popup targets this fragment, which implements Message.MessageButtonListener, so
            // its button leads to onButtonClicked.
            message.setTargetFragment(LoadWinningDeals.this, 0);
            message.show(getActivity().getSupportFragmentManager(), "message");
          }
        }

        // Dismissal happens whether or not the error popup could be shown.
        dismissAllowingStateLoss();
      } else if (response instanceof RequestDealConfig) {
        // The config time is saved before the deals request, so a later open within the TTL skips
        // the config step.
        Utils.setSimplePref("last-deal-config", System.currentTimeMillis());
        // get winning deals.
        new Thread(new RequestWinningDeals(mGameType, LoadWinningDeals.this)).start();
      } else if (response instanceof RequestWinningDeals && getActivity() != null) {
        getActivity().sendBroadcast(new Intent(Constants.ACTION_DEALS_LOADED));
        dismissAllowingStateLoss();
      }
    }
  }


  @Override
  public void onButtonClicked(int buttonIndex, int requestCode) {
    // Any button and request code trigger the same broadcast. The application context is used
    // because this fragment dismissed itself when the error popup opened.
    QuabetraApp.getAppContext().sendBroadcast(new Intent(Constants.ACTION_LOAD_RANDOM_DEAL));
  }

}
