/*
 * Runs the first step of linking an email: the user types an address and Send checks its format
 * locally and then calls CheckEmail. If the address already belongs to a different account, a
 * Yes/No Message asks whether to replace it, and the answer returns through onButtonClicked.
 * Otherwise, or on Yes, sendVerificationEmail calls VerifyEmail. On success it stores the pending
 * address as unverified, dismisses the dialog and opens SafeguardStep2. The keyboard is shown
 * after a 300 ms delay and hidden when Done is pressed or the confirmation appears.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.CheckEmail;
import com.quabetra.freecell.server.ServerBase;
import com.quabetra.freecell.server.VerifyEmail;

public class SafeguardStep1 extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener {
    
    /**
     * Passed to Message.newInstance for the replace-account confirmation and matched in
     * onButtonClicked.
     */
    private static final int REQUEST_REPLACE_ACCOUNT = 100;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_safeguard_step1, container);
        
        final EditText search = root.findViewById(R.id.search);
        final TextView send = root.findViewById(R.id.send);
        
        TextView title = root.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        
        TextView text1 = root.findViewById(R.id.text1);
        text1.setTypeface(FontHelper.getHelveticaNeueMedium());
        // On screens where Utils.getSwDp() is under 360, the intro text drops to size 14 so it
        // fits.
        if (Utils.getSwDp() < 360) {
            text1.setTextSize(14);
        }
        
        TextView done = root.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener((v) -> {
            hideSoftKeyboard(search);
            dismissAllowingStateLoss();
        });

        send.setTypeface(FontHelper.getHelveticaNeueMedium());
        send.setOnClickListener((v) -> {
            
            final String email = search.getText().toString();
            if (Utils.isValidEmail(email)) {
            
                CheckEmail request = new CheckEmail(email, new SimpleHttpListener() {
                    @Override public void onFinishedProgress(final ServerBase src, final int progress) {
                        
                        if (getActivity() != null && isAdded()) {

                            CheckEmail request = (CheckEmail)src;
                            if (src.isResponseError()) {
                                showRequestError(src, progress);
                            } else {
                                
                                // Confirmation is needed only when the address has an account that
                                // isSameAccount says is not the current one; an unknown or
                                // same-account address goes straight to verification.
                                if (request.emailHasAccount() && !request.isSameAccount()) {
                                    
                                    int height = Utils.getDIP(320.0);
                                    if (Utils.isTabletLayout()) {
                                        height = Utils.getDIP(380.0);
                                    }
                                    Message confirm = Message.newInstance(REQUEST_REPLACE_ACCOUNT);
                                    Bundle args = confirm.getArguments();
                                    // Without an arguments bundle nothing is shown and no
                                    // verification is sent, so the Send press ends here.
                                    if (args != null) {

                                        String text = getString(R.string.safeguard_replace_account_message);
                                        args.putString("message", text.replace("{email}", email));
                                        args.putString("title", getString(R.string.safeguard_replace_account_title));
                                        args.putString("button1-text", getString(R.string.yes));
                                        args.putString("button2-text", getString(R.string.no));
                                        args.putInt("height", height);

                                        // SafeguardStep1.this is needed because plain this here is
                                        // the anonymous listener, and the answer must reach this
                                        // fragment's onButtonClicked.
                                        confirm.setTargetFragment(SafeguardStep1.this, 0);
                                        confirm.show(getActivity().getSupportFragmentManager(), "message");
                                        // The keyboard is hidden behind the confirmation;
                                        // onButtonClicked shows it again if the user answers No.
                                        hideSoftKeyboard(search);
                                    }
                                } else {
                                    sendVerificationEmail(email);
                                }
                            }
                        }
                    }
                });
                RunnableHelper.getInstance().pushRequest(request);
            } else {
                
                // The invalid-address popup is 200 dp tall, or 280 dp on tablet layouts.
                int height = Utils.getDIP(200.0);
                if (Utils.isTabletLayout()) {
                    height = Utils.getDIP(280.0);
                }
                Bundle args = new Bundle();
                args.putString("title", "Error");
                args.putString("message", getString(R.string.safeguard_step1_email_warning));
                args.putInt("height", height);
                Message ok = new Message();
                ok.setArguments(args);
                ok.show(getActivity().getSupportFragmentManager(), "popup");
            }
        });

        search.requestFocus(View.FOCUS_DOWN);
        showSoftKeyboard(search);
        return root;
    }
    
    private void sendVerificationEmail(String email) {
        
        // Uses getView(), so the fragment's view must still exist; onButtonClicked wraps this call
        // in a try for that reason.
        EditText search = getView().findViewById(R.id.search);
        showSoftKeyboard(search);
        
        VerifyEmail request = new VerifyEmail(email, new SimpleHttpListener() {
            @Override public void onFinishedProgress(final ServerBase src, final int progress) {
                
                if (getActivity() != null && isAdded()) {
                    
                    if (src.isResponseError()) {

                        String error = src.getResponeString();
                        // An empty response body gives a message made from the numeric progress
                        // value, with "Internal server error" added for 500.
                        if (TextUtils.isEmpty(error)) {

                            StringBuilder sb = new StringBuilder();
                            sb.append(progress).append(": ");
                            if (progress == 500) {
                                sb.append("Internal server error");
                            }
                            error = sb.toString();
                        }                    

                        Bundle args = new Bundle();
                        args.putString("title", "Error");
                        args.putString("message", error);
                        // This error popup stays 200 dp tall with no tablet adjustment.
                        args.putInt("height", Utils.getDIP(200.0));
                        Message ok = new Message();
                        ok.setArguments(args);
                        ok.show(getActivity().getSupportFragmentManager(), "popup");
                    } else {

                        // The address stays pending and unverified until SafeguardStep2 finishes;
                        // this dialog closes before step 2 opens.
                        Preferences.setPendingEmailAddress(email);
                        Preferences.setEmailVerified(false);
                        dismissAllowingStateLoss();
                        SafeguardStep2 step2 = new SafeguardStep2();
                        step2.show(getActivity().getSupportFragmentManager(), "popup");
                    }
                }
            }
        });
        RunnableHelper.getInstance().pushRequest(request);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
        return dialog;
    }

    /**
     * The window is 320×500 dp, or 480×750 dp on tablet layouts. Unlike the connected dialog, an
     * outside tap dismisses it.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the width and height of this dialog
        int width = Utils.getDIP(320.0);
        int height = Utils.getDIP(500.0);
        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480.0);
            height = Utils.getDIP(750.0);
        }

        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
    
    /**
     * Posts the request 300 ms later, after the view can take input. A failure such as
     * getActivity() being null after detach is reported, not thrown.
     */
    private void showSoftKeyboard(final View view) {
        
        QuabetraApp.postRunnable(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            } catch (Exception e) {
                Debugging.reportError(e);
            }
        }, 300);
    }

    /**
     * Failures, including a null activity, are reported through Debugging rather than crashing the
     * click handler.
     */
    private void hideSoftKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * A result of 1 re-reads the field and sends verification for what it now holds; any other
     * answer reopens the keyboard so the address can be edited.
     */
    @Override public void onButtonClicked(int requestCode, int result) {
        
        switch(requestCode) {
            case REQUEST_REPLACE_ACCOUNT:
                try {
                    EditText search = getView().findViewById(R.id.search);
                    if (result == 1) {

                        sendVerificationEmail(search.getText().toString());
                    } else {
                        showSoftKeyboard(search);
                    }
                } catch (Exception e) {
                    Debugging.reportError(e);
                }
                break;
        }

    }

}
