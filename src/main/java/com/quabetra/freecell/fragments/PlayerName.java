/*
 * Lets the player choose a user name, checking each edit with the server and saving it with a
 * second request. Each edit sends a CheckUsername request through RunnableHelper. The confirm
 * button is enabled only when the reply says the name is free, or when the text equals the name
 * from Utils.getUsername. Pressing the button sends SetUsername: on success the listener is told
 * and the popup closes, and on failure a Message popup shows the error. The soft keyboard opens
 * after the view is built and is hidden when done or a successful save closes the popup.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;
import com.quabetra.freecell.helper.RunnableHelper;
import com.quabetra.freecell.server.CheckUsername;
import com.quabetra.freecell.server.HttpRequestListener;
import com.quabetra.freecell.server.ServerBase;
import com.quabetra.freecell.server.SetUsername;

public class PlayerName extends BaseDialogFragment<PlayerName.PlayerNameChangedListener> {

    public interface PlayerNameChangedListener {
        void onNameChanged(String name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_playername, container);

        // The field named search holds the name being edited, and button saves it.
        final EditText search = (EditText) view.findViewById(R.id.search);
        final TextView button = (TextView) view.findViewById(R.id.button);
        boolean soundEnabled = Preferences.isSoundEnabled();

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        TextView text1 = (TextView) view.findViewById(R.id.text1);
        text1.setTypeface(FontHelper.getHelveticaNeueMedium());

        TextView text2 = (TextView) view.findViewById(R.id.text2);
        text2.setTypeface(FontHelper.getHelveticaNeueMedium());

        TextView done = (TextView) view.findViewById(R.id.done);
        done.setSoundEffectsEnabled(soundEnabled);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(v -> {
            hideSoftKeyboard(search);
            dismissAllowingStateLoss();
        });

        button.setSoundEffectsEnabled(soundEnabled);
        search.setSoundEffectsEnabled(soundEnabled);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The current name needs no check, so the button is enabled at once and no request
                // is sent.
                if (s.toString().equals(Utils.getUsername())) {
                    button.setEnabled(true);
                    return;
                }

                // The button is disabled first so a new edit cannot be submitted before its own
                // availability reply arrives.
                button.setEnabled(false);

                // Names shorter than two characters are never checked. For example, "A" leaves the
                // button disabled until a second character is typed.
                if (s.length() >= 2) {
                    final String name = s.toString();
                    RunnableHelper.getInstance().pushRequest(new CheckUsername(name, new HttpRequestListener() {
                        @Override
                        public void onStartProgress(ServerBase request) {
                        }

                        @Override
                        public void onFinishedProgress(ServerBase finishedRequest, int errorCode) {
                            CheckUsername response = (CheckUsername) finishedRequest;
                            // A reply for a name that has since been edited away is ignored.
                            if (name.equals(search.getText().toString())) {
                                button.setEnabled(response.isAvailable());
                            }
                        }
                    }));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // The text is set after the watcher is attached, so afterTextChanged runs for the stored
        // name. That name matches Utils.getUsername, so the button is enabled whenever a name is
        // set.
        search.setText(Utils.getUsername());
        search.requestFocus(View.FOCUS_DOWN);

        if (!TextUtils.isEmpty(Utils.getUsername())) {
            button.setEnabled(true);
        }

        button.setTypeface(FontHelper.getHelveticaNeueMedium());
        button.setSoundEffectsEnabled(soundEnabled);
        button.setOnClickListener(v -> {
            // The text is captured when the button is pressed, so later edits do not change the
            // name being sent.
            final String newPlayerName = search.getText().toString();
            RunnableHelper.getInstance().pushRequest(new SetUsername(newPlayerName, new HttpRequestListener() {
                @Override
                public void onStartProgress(ServerBase request) {
                }

                @Override
                public void onFinishedProgress(ServerBase request, int errorCode) {
                    // The reply can arrive after the popup has closed; without this check,
                    // getActivity() below would be null.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }

                    if (request.isResponseError()) {
                        String error = request.getResponeString();
                        // When the server sends no text, the message is built from the code. For
                        // example, 500 gives "500: Internal server error" and 404 gives only "404:
                        // ".
                        if (TextUtils.isEmpty(error)) {
                            StringBuilder errorText = new StringBuilder();
                            errorText.append(errorCode).append(": ");

                            if (errorCode == 500) {
                                errorText.append("Internal server error");
                            }
                            error = errorText.toString();
                        }

                        // The error popup height is 200 before Utils.getDIP, or 240 on tablet
                        // layouts. It is passed already converted because Message uses the
                        // "height" argument directly in setLayout.
                        int baseHeight = 200;
                        if (Utils.isTabletLayout()) {
                            baseHeight = 240;
                        }
                        int height = Utils.getDIP(baseHeight);

                        Bundle arguments = new Bundle();
                        arguments.putString("message", error);
                        arguments.putInt("height", height);

                        // The Message is built without newInstance, so it has request code 0 and
                        // shows the default OK button. This popup stays open beneath it, so the
                        // player can try another name.
                        Message messageDialog = new Message();
                        messageDialog.setArguments(arguments);
                        messageDialog.show(getActivity().getSupportFragmentManager(), "popup");
                    } else {
                        hideSoftKeyboard(search);

                        // A failure in the listener is only reported, so the popup still
                        // dismisses.
                        try {
                            if (dialogCallback != null) {
                                dialogCallback.onNameChanged(newPlayerName);
                            }
                        } catch (Exception e) {
                            Debugging.reportError(e);
                        }
                        dismissAllowingStateLoss();
                    }
                }
            }));
        });

        showSoftKeyboard(search);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This popup slides in; the other popups here fade.
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The size is 320x500 before Utils.getDIP, or 480x750 on tablet layouts. Back or an
        // outside touch can also close the popup, and that path does not call hideSoftKeyboard.
        int baseWidth = 320;
        int baseHeight = 500;
        if (Utils.isTabletLayout()) {
            baseWidth = 480;
            baseHeight = 750;
        }
        int width = Utils.getDIP(baseWidth);
        int height = Utils.getDIP(baseHeight);

        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }

    private void showSoftKeyboard(final View view) {
        // The task is posted with a delay of 200, so it runs after onCreateView has returned. If
        // the fragment has lost its activity by then, the resulting exception is only reported.
        QuabetraApp.postRunnable(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }, 200);
    }

    private void hideSoftKeyboard(View view) {
        try {
            // Uses the field's window token. Any failure, such as a missing activity, is only
            // reported.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }
}
