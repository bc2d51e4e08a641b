/*
 * Shows a dialog where the player enters a Safeguard key, either by typing it or by receiving it
 * in the "linkId" argument, to confirm the pending e-mail address. Pressing connect checks only
 * the key's length, then queues a VerifyLink request. A single listener handles both server
 * answers: a VerifyLink success updates Preferences and queues LinkEmail, and a LinkEmail success
 * opens a success popup. The cancel and success popups are Message dialogs targeted at this
 * fragment, so they report back through onButtonClicked, told apart by their request codes.
 */
package com.quabetra.freecell.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.FontHelper;
import com.quabetra.freecell.helper.RunnableHelper;
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.LinkEmail;
import com.quabetra.freecell.server.ServerBase;
import com.quabetra.freecell.server.VerifyLink;

/**
 * Implements MessageButtonListener so that Message popups targeted at this fragment can report
 * which button the player pressed.
 */
public class SafeguardStep2 extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener {
    /**
     * Request codes given to Message.newInstance and matched in onButtonClicked; the two values
     * must stay distinct.
     */
    private static final int REQUEST_CANCEL_SAFEGUARD = 100;
    private static final int REQUEST_SAFEGUARD_COMPLETE = 101;

    /**
     * Kept after onCreateView returns so that delayed runnables and onButtonClicked can find the
     * input field again.
     */
    private View mRootView = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.activity_safeguard_step2, container);
        final EditText seachField = mRootView.findViewById(R.id.search);
        TextView btnCancel = mRootView.findViewById(R.id.cancel);
        TextView btnConnect = mRootView.findViewById(R.id.connect);
        TextView title = mRootView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        TextView text1 = mRootView.findViewById(R.id.text1);
        text1.setTypeface(FontHelper.getHelveticaNeueMedium());
        TextView text2 = mRootView.findViewById(R.id.text2);
        text2.setTypeface(FontHelper.getHelveticaNeueMedium());
        TextView done = mRootView.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(v -> {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(seachField.getWindowToken(), 0);
            dismissAllowingStateLoss();
        });
        // With a non-empty "linkId" argument, the key is prefilled and connect is clicked 500 ms
        // later, which runs the same validation and request as a manual tap.
        Bundle args = getArguments();
        if (args != null) {
            String link = args.getString("linkId");
            if (!TextUtils.isEmpty(link)) {
                seachField.setText(link);
                QuabetraApp.postRunnable(() -> mRootView.findViewById(R.id.connect).performClick(), 500);
            }
        }
        // Upper-cases characters as they are entered into the key field.
        seachField.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        seachField.requestFocus(View.FOCUS_DOWN);
        btnCancel.setOnClickListener(v -> {
            // Cancel popup height is 240 dp on phones and 280 dp on tablet layouts.
            int height = Utils.getDIP(240);
            if (Utils.isTabletLayout()) {
                height = Utils.getDIP(280);
            } else {
                Utils.getSwDp();
            }
            final Message popup = Message.newInstance(REQUEST_CANCEL_SAFEGUARD);
            Bundle messageArgs = popup.getArguments();
            // The arguments are filled and the popup is shown only when newInstance supplied a
            // Bundle.
            if (messageArgs != null) {
                // {email} is replaced by the pending address, so the question names the address
                // that pressing Yes would drop.
                messageArgs.putString("message", getString(R.string.safeguard_step2_cancel_message).replace("{email}", Preferences.getPendingEmailAddress()));
                messageArgs.putString("title", getString(R.string.safeguard_step2_button1_text) + "?");
                messageArgs.putString("button1-text", getString(R.string.yes));
                messageArgs.putString("button2-text", getString(R.string.no));
                messageArgs.putInt("height", height);
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(seachField.getWindowToken(), 0);
                // Targeting this fragment routes the Yes/No choice to onButtonClicked under
                // REQUEST_CANCEL_SAFEGUARD.
                popup.setTargetFragment(this, 0);
                popup.show(getActivity().getSupportFragmentManager(), "message");
            }
        });
        btnConnect.setOnClickListener(v -> {
            String safeguardKey = seachField.getText().toString();
            // Only a key of at least six characters is sent to the server; a shorter key opens the
            // warning popup in the else branch.
            if (isValidSafeGuardKey(safeguardKey)) {
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(seachField.getWindowToken(), 0);
                final SimpleHttpListener mHttpListener = new SimpleHttpListener() {
                    @Override
                    public void onFinishedProgress(ServerBase serverBase, int responseCode) {
                        // The answer can arrive after the dialog has closed; these checks stop
                        // getString and the fragment manager from being used on a detached
                        // fragment.
                        if (getActivity() == null) return;
                        if (!isAdded()) return;
                        // On an error answer to either request, the error is shown and the chain
                        // stops, so LinkEmail is never queued after a failed VerifyLink.
                        if (serverBase.isResponseError()) {
                            showRequestError(serverBase, responseCode);
                            return;
                        }
                        // The same listener is passed to both requests, so the concrete request
                        // type selects the step to take.
                        if (serverBase instanceof VerifyLink) {
                            // The Safeguard key was accepted; the pending e-mail address becomes the verified one.
                            Utils.setSimplePref("connect-safeguard", false);
                            // The pending address is copied before it is cleared on the next line;
                            // swapping the two lines would store null as the match-play address.
                            Preferences.setMatchPlayEmailAddress(Preferences.getPendingEmailAddress());
                            Preferences.setPendingEmailAddress(null);
                            Preferences.setEmailVerified(true);
                            // Connects the verified address to the account; its answer shows the success popup.
                            RunnableHelper.getInstance().pushRequest(new LinkEmail(Preferences.getMatchPlayEmailAddress(), this));
                        } else if (serverBase instanceof LinkEmail) {
                            Bundle popupArgs;
                            // REQUEST_SAFEGUARD_COMPLETE makes onButtonClicked close this dialog
                            // when the success popup's button is pressed.
                            final Message popup = Message.newInstance(REQUEST_SAFEGUARD_COMPLETE);
                            popupArgs = popup.getArguments();
                            if (popupArgs != null) {
                                if (Utils.isTabletLayout()) {
                                    // Success popup height is 320 dp on tablet layouts and 240 dp
                                    // on phones.
                                    popupArgs.putInt("height", Utils.getDIP(320));
                                } else {
                                    popupArgs.putInt("height", Utils.getDIP(240));
                                }
                                popupArgs.putString("title", "Success");
                                popupArgs.putString("message", getString(R.string.safeguard_step2_verified_message));
                                // Written as SafeguardStep2.this because a plain this inside the
                                // anonymous listener would refer to the listener.
                                popup.setTargetFragment(SafeguardStep2.this, 0);
                                popup.show(getActivity().getSupportFragmentManager(), "popup");
                            }
                        }
                    }
                };
                // The request is queued instead of run in place; mHttpListener receives its answer
                // and then the LinkEmail answer.
                final VerifyLink verifyLinkRequest = new VerifyLink(safeguardKey, mHttpListener);
                RunnableHelper.getInstance().pushRequest(verifyLinkRequest, "SafeguardStep2.verifyLink");
            } else {
                // Invalid key: the popup is created directly with no target fragment, so no button
                // result comes back and the player stays here to correct the key.
                Bundle popupSettings;
                // Warning popup height is 200 dp on phones and 240 dp on tablet layouts.
                int height = Utils.getDIP(200);
                if (Utils.isTabletLayout()) {
                    height = Utils.getDIP(240);
                }
                popupSettings = new Bundle();
                popupSettings.putString("title", "Error");
                popupSettings.putString("message", getString(R.string.safeguard_step2_safeguardkey_warning));
                popupSettings.putInt("height", height);
                Message popup = new Message();
                popup.setArguments(popupSettings);
                popup.show(getActivity().getSupportFragmentManager(), "popup");
            }
        });

        // Show soft input
        QuabetraApp.postRunnable(() -> {
            // Runs 300 ms after onCreateView, once the dialog window is up, and forces the
            // keyboard open for the key field.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(seachField, InputMethodManager.SHOW_FORCED);
        }, 300);

        return mRootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Slide animation used when this dialog window opens and closes.
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is 320 x 500 dp on phones and 480 x 750 dp on tablet layouts, set here
        // because the dialog window exists by this point.
        int width = Utils.getDIP(320);
        int height = Utils.getDIP(500);
        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480);
            height = Utils.getDIP(750);
        }
        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back or an outside tap closes the dialog directly and leaves the pending address set,
        // unlike the Yes path of the cancel popup.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }

    /**
     * Checks only the length: null, "" and the five-character "ABC12" fail, while "ABC123" passes;
     * the characters themselves are not checked.
     */
    private boolean isValidSafeGuardKey(String safeGuardKey) {
        if (TextUtils.isEmpty(safeGuardKey)) return false;
        if (safeGuardKey.length() < 6) return false;

        return true;
    }

    @Override
    public void onButtonClicked(int requestCode, int buttonIndex) {
        // Request codes other than the two constants fall through and are ignored.
        switch (requestCode) {
            case REQUEST_CANCEL_SAFEGUARD: {
                if (buttonIndex == 1) { // The player pressed 'yes' in the dialog.
                    Preferences.setPendingEmailAddress(null);
                    dismissAllowingStateLoss();
                } else { // The player pressed 'no'.
                    // Give focus to the Safeguard input field.
                    QuabetraApp.postRunnable(() -> {
                        // The field is found again through mRootView because the local variable
                        // from onCreateView is out of scope here; this runs 100 ms after the
                        // button press.
                        final EditText seachField = mRootView.findViewById(R.id.search);
                        seachField.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(seachField, InputMethodManager.SHOW_FORCED);
                    }, 100);
                }
                break;
            }
            case REQUEST_SAFEGUARD_COMPLETE: {
                // The success popup's only action closes this dialog as well.
                dismissAllowingStateLoss();
                break;
            }
        }
    }
}
