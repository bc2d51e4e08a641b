/*
 * Confirmation popup: the deal button calls the listener's onStartNewGame and then dismisses, and
 * cancel only dismisses. The popup registers itself with Utils.setPopupDialog when its view is
 * built. On dismiss it clears that registration and broadcasts ACTION_POPUP_CLOSED, so other parts
 * of the app learn the popup is gone.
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
import android.widget.TextView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;

public class NewGame extends BaseDialogFragment<NewGame.NewGameListener> {

    public interface NewGameListener {
        void onStartNewGame();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_newdeal, container);
        // The setting is read once, so changing sound while the popup is open does not affect
        // these buttons.
        boolean soundEnabled = Preferences.isSoundEnabled();

        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView message = (TextView) view.findViewById(R.id.dialog_message);
        message.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setSoundEffectsEnabled(soundEnabled);
        cancel.setTypeface(FontHelper.getHelveticaNeueMedium());
        cancel.setOnClickListener(v -> this.dismissAllowingStateLoss());

        TextView deal = (TextView) view.findViewById(R.id.deal);
        deal.setSoundEffectsEnabled(soundEnabled);
        deal.setTypeface(FontHelper.getHelveticaNeueMedium());
        deal.setOnClickListener(v -> {
            // With no listener attached, the deal button acts like cancel.
            if (dialogCallback != null) {
                dialogCallback.onStartNewGame();
            }
            dismissAllowingStateLoss();
        });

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
    public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);
        // The broadcast is sent only while the fragment still has an activity, because the
        // activity is the sender.
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The size is 320x200 before Utils.getDIP, or 480x300 on tablet layouts. Unlike Message,
        // this popup stays cancellable by back or an outside touch whether or not a listener is
        // set. A cancel still passes through onDismiss, so the registration is cleared and the
        // broadcast is still sent.
        int baseWidth = 320;
        int baseHeight = 200;
        if (Utils.isTabletLayout()) {
            baseWidth = 480;
            baseHeight = 300;
        }
        int width = Utils.getDIP(baseWidth);
        int height = Utils.getDIP(baseHeight);

        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
