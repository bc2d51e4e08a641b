/*
 * Shows a two-step dialog that uploads the player's solitaire statistics. The first press of the
 * single button switches to the syncing text, starts a spinning wheel and runs PostSolitaireStats
 * on a new thread. The request's listener then shows either an error or a finished message. Any
 * later press sets mCanceled and closes the dialog, and the listener ignores answers once
 * mCanceled is set or the fragment is detached. While the dialog is open it is registered through
 * Utils.setPopupDialog, and onDismiss removes it and broadcasts that a popup closed.
 */
package com.quabetra.freecell.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.PostSolitaireStats;
import com.quabetra.freecell.server.ServerBase;

import java.net.HttpURLConnection;

public class SyncStats extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    /**
     * False until the first press; it decides whether a press starts the upload or closes the
     * dialog.
     */
    private boolean mNextClicked = false;
    /**
     * Set by every press after the first, including the Cancel, Continue and Done presses; the
     * upload thread is not stopped, only its answer is ignored.
     */
    private boolean mCanceled = false;

    private View mRootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_syncstats, container);
        // Read once when the view is created; the button's click sound follows this setting.
        final boolean soundEnabled = Preferences.isSoundEnabled();
        final TextView title = mRootView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        final TextView message = mRootView.findViewById(R.id.message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());
        final TextView button = mRootView.findViewById(R.id.button);
        button.setSoundEffectsEnabled(soundEnabled);
        button.setTypeface(FontHelper.getHelveticaNeueMedium());
        button.setOnClickListener(v -> {
            if (!mNextClicked) {
                // The step 1 'Next' button was clicked.
                mNextClicked = true;
                title.setText(R.string.statssync_sync_title);
                message.setText(R.string.statssync_sync_message);
                button.setText(R.string.cancel);
                // load animation
                Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation);
                // keep repeating animation forever
                rotation.setRepeatCount(Animation.INFINITE);
                // show the spinning wheel
                final ImageView spinner = mRootView.findViewById(R.id.spinner);
                // The spinner is made visible only here; it stays animated until the dialog
                // closes.
                spinner.setVisibility(View.VISIBLE);
                spinner.startAnimation(rotation);

                // Send stats to server.
                final SimpleHttpListener mHttpListener = new SimpleHttpListener() {
                    @Override
                    public void onFinishedProgress(ServerBase serverBase, int responseCode) {
                        // Checked first so that an answer arriving after the player closed the
                        // dialog changes nothing.
                        if (mCanceled) return;
                        if (getActivity() == null) return;
                        if (!isAdded()) return;
                        // The wheel is hidden by clearing its image; the view itself stays
                        // visible.
                        spinner.setImageBitmap(null);
                        if (serverBase.isResponseError()) {
                            // The server's response text is used when present; otherwise a code
                            // prefix is built, so 500 gives "500: Internal server error" and 404
                            // gives "404: ".
                            String error = serverBase.getResponeString();
                            if (TextUtils.isEmpty(error)) {
                                StringBuilder builder = new StringBuilder();
                                builder.append(responseCode);
                                builder.append(": ");
                                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    builder.append("Internal server error");
                                }
                                error = builder.toString();
                            }
                            title.setText("Error");
                            message.setText(error);
                            // mNextClicked is already true, so pressing Continue goes to the close
                            // path below.
                            button.setText(R.string.continue_text);
                            return;
                        }
                        // Success.
                        title.setText(R.string.statssync_finished_title);
                        // {playername} in the finished message is replaced with
                        // Utils.getUsername().
                        String text = getString(R.string.statssync_finished_message).replace("{playername}", Utils.getUsername());
                        message.setText(text);
                        button.setText(R.string.done);
                    }
                };
                // The request is run as a Runnable on its own thread, so the click handler returns
                // without waiting for the upload.
                final PostSolitaireStats postRequest = new PostSolitaireStats(mHttpListener);
                Thread thread = new Thread(postRequest);
                thread.start();
                // The return stops the first press from reaching the close path below.
                return;
            }
            // The request should be canceled and the dialog dismissed.
            if (!mCanceled) {
                mCanceled = true;
            }
            dismissAllowingStateLoss();
        });
        // Registered as the current popup with Utils; onDismiss clears the registration again.
        Utils.setPopupDialog(this);
        return mRootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The registration is cleared even when no activity is attached.
        Utils.setPopupDialog(null);
        if (getActivity() != null) {
            // Announces the closed popup with the Constants.ACTION_POPUP_CLOSED broadcast,
            // but only while an activity is still attached.
            getActivity().sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));
        }
        // The base class runs after the broadcast has been sent.
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int width = Utils.getDIP(320);
        int height = Utils.getDIP(360);
        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480);
            height = Utils.getDIP(460);
        }
        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps are blocked, so the button is the only way to close the dialog and
        // mCanceled is always set on that path.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
    }
}
