/*
 * Runs the dialog shown once an email address is linked, offering to switch accounts, replace the
 * address, or remove it. Switch and replace both inflate the same entry layout into
 * frame_container and slide the initial content away. Whichever of mSwitchAccountView or
 * mReplaceEmailView is non-null decides how the CheckEmail answer is judged. An accepted address
 * goes to sendVerificationEmail, which hands over to SafeguardStep2. Remove is confirmed through a
 * Message dialog targeted at this fragment, and onButtonClicked then runs RemoveEmail on its own
 * thread. Done backs out of an open sub-view before it ever dismisses the dialog.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.GameListCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.AnimationUtils;
import com.quabetra.freecell.helper.FontHelper;
import com.quabetra.freecell.helper.RunnableHelper;
import com.quabetra.freecell.helper.SimpleAnimationListener;
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.CheckEmail;
import com.quabetra.freecell.server.RemoveEmail;
import com.quabetra.freecell.server.ServerBase;
import com.quabetra.freecell.server.VerifyEmail;

public class SafeguardConnected extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener {
    
    /**
     * Passed to Message.newInstance for the remove confirmation and checked again in
     * onButtonClicked to recognise its answer.
     */
    private static final int REQUEST_REMOVE_EMAIL = 100;
    
    private View mRootView;
    /**
     * Non-null from the switch-account click until its slide-out finishes; while set, the
     * CheckEmail handler applies the switch rule and Done backs out of this view instead of
     * dismissing.
     */
    private View mSwitchAccountView;
    /**
     * Same lifecycle as mSwitchAccountView, but selects the replace rule; the switch view is
     * checked first wherever both could matter.
     */
    private View mReplaceEmailView;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        mRootView = inflater.inflate(R.layout.activity_safeguard_connected, container);
        
        TextView title = mRootView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        
        TextView message = mRootView.findViewById(R.id.message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());
        String messageText = getString(R.string.safeguard_connected_message);
        // The {email} placeholder in the resource text is substituted with the stored address, so
        // the message names the linked account.
        message.setText(messageText.replace("{email}", Preferences.getMatchPlayEmailAddress()));
        
        TextView switchAccount = mRootView.findViewById(R.id.switch_accounts);
        switchAccount.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Each click inflates and adds a fresh sub-view; the initial content slides out over 500
        // ms while the new view slides in over 300 ms.
        switchAccount.setOnClickListener(view -> {
            
            final FrameLayout frameContainer = mRootView.findViewById(R.id.frame_container);
            // Inflated with a null parent so it is attached only by addView below; the shared
            // layout's message is overridden with the switch-account text.
            mSwitchAccountView = LayoutInflater.from(getContext()).inflate(R.layout.view_replace_email, null);
            TextView message1 = mSwitchAccountView.findViewById(R.id.message);
            message1.setText(R.string.safeguard_switch_account_message);
            frameContainer.addView(mSwitchAccountView);
            
            AnimationUtils.slideOutToLeft(mRootView.findViewById(R.id.initial_content), null, 500);
            // Wired before the slide-in starts, so the field is already prefilled and focused
            // while it animates.
            initializeViewController(mSwitchAccountView);
            AnimationUtils.slideInFromRight(mSwitchAccountView, new SimpleAnimationListener() {
                @Override public void onAnimationEnd(Animation animation) {
                    
                    // Show virtual keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is requested only once the slide-in ends, so it does not pop up
                    // over a moving view.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }, 300);
        });
        
        TextView replaceEmail = mRootView.findViewById(R.id.replace_email);
        replaceEmail.setTypeface(FontHelper.getHelveticaNeueMedium());
        replaceEmail.setOnClickListener(view -> {
            
            final FrameLayout frameContainer = mRootView.findViewById(R.id.frame_container);
            mReplaceEmailView = LayoutInflater.from(getContext()).inflate(R.layout.view_replace_email, null);
            // Same steps as the switch path, but the layout keeps its own message text.
            frameContainer.addView(mReplaceEmailView);
            
            AnimationUtils.slideOutToLeft(mRootView.findViewById(R.id.initial_content), null, 500);
            initializeViewController(mReplaceEmailView);
            AnimationUtils.slideInFromRight(mReplaceEmailView, new SimpleAnimationListener() {
                @Override public void onAnimationEnd(Animation animation) {
                    
                    // Show virtual keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }, 300);
        });
        
        TextView removeEmail = mRootView.findViewById(R.id.remove_email);
        removeEmail.setTypeface(FontHelper.getHelveticaNeueMedium());
        removeEmail.setOnClickListener(view -> {
            
            // The confirmation is 260 dp tall, or 320 dp on tablet layouts, and the size is handed
            // to Message through the "height" argument.
            int height = Utils.getDIP(260.0);
            if (Utils.isTabletLayout()) {
                height = Utils.getDIP(320.0);
            }
            
            Message dialog = Message.newInstance(REQUEST_REMOVE_EMAIL);
            Bundle args = dialog.getArguments();
            // If newInstance gave no arguments bundle, nothing is shown and the click has no
            // effect.
            if (args != null) {

                String text = getString(R.string.safeguard_remove_email_message);
                args.putString("message", text.replace("{email}", Preferences.getMatchPlayEmailAddress()));
                args.putString("title", getString(R.string.safeguard_remove_email_title));
                args.putString("button1-text", getString(R.string.yes));
                args.putString("button2-text", getString(R.string.no));
                args.putInt("height", height);

                // Targeting this fragment routes the Yes/No answer back to onButtonClicked with
                // REQUEST_REMOVE_EMAIL.
                dialog.setTargetFragment(this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), "message");
            }
        });
        
        TextView done = mRootView.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(view -> {
            
            final FrameLayout frameContainer = mRootView.findViewById(R.id.frame_container);
            final View initialContent = mRootView.findViewById(R.id.initial_content);
            // The keyboard is hidden only when the initial content is GONE, which is the state a
            // sub-view is showing in.
            if (initialContent.getVisibility() == View.GONE) {
                
                // Hide virtual keyboard
                EditText search = mRootView.findViewById(R.id.search);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
            
            // Done acts as Back while a sub-view exists: the initial content slides back from the
            // -0.6 start passed to AnimationUtils, and the sub-view is removed and its field
            // nulled only at the end of the 300 ms slide.
            if (mSwitchAccountView != null) {
                
                AnimationUtils.slideInFromLeft(initialContent, null, -0.6F, 300);
                AnimationUtils.slideOutToRight(mSwitchAccountView, new SimpleAnimationListener() {
                    @Override public void onAnimationEnd(Animation animation) {
                        frameContainer.removeView(mSwitchAccountView);
                        mSwitchAccountView = null;
                    }
                }, 300);
            } else if (mReplaceEmailView != null) {
                
                AnimationUtils.slideInFromLeft(initialContent, null, -0.6F, 300);
                AnimationUtils.slideOutToRight(mReplaceEmailView, new SimpleAnimationListener() {
                    @Override public void onAnimationEnd(Animation animation) {
                        frameContainer.removeView(mReplaceEmailView);
                        mReplaceEmailView = null;
                    }
                }, 300);
            } else {
                // With no sub-view open, Done closes the dialog; dismissAllowingStateLoss does not
                // throw if the activity state was already saved.
                dismissAllowingStateLoss();
            }
        });
        
        return mRootView;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The slide style set on the window attributes is used for the dialog's enter and exit
        // animations.
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
        return dialog;
    }

    /**
     * Sizes the window: width 320 dp (480 on tablet), height the screen height less 24 dp, with
     * another 24 dp off on tablet. At density 2 on a 2000 px screen, that is 1952 px, or 1904 px
     * on tablet. The window is pinned to the bottom, outside taps are ignored, and Back still
     * cancels.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fixed width, height close to the full screen height
        int dialogWidth = Utils.getDIP(320.0);
        int dialogHeight = getScreenHeight() - Utils.getDIP(24.0);
        if (Utils.isTabletLayout()) {
            
            dialogWidth = Utils.getDIP(480.0);
            dialogHeight -= Utils.getDIP(24.0);
        }

        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);
    }


    /**
     * Prefills the shown sub-view's field with the current address and wires its Send button, so
     * the same code drives both switch and replace.
     */
    private void initializeViewController(View layout) {
        
        final EditText emailField = layout.findViewById(R.id.search);
        emailField.setText(Preferences.getMatchPlayEmailAddress());
        
        TextView message = layout.findViewById(R.id.message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());

        TextView send = layout.findViewById(R.id.send);
        send.setTypeface(FontHelper.getHelveticaNeueMedium());
        send.setOnClickListener(view -> {
            
            final String email = emailField.getText().toString();
            // Only a locally valid address reaches the server; any other input gets a warning
            // popup and no request.
            if (Utils.isValidEmail(email)) {

                CheckEmail request = new CheckEmail(email, new SimpleHttpListener() {
                    @Override public void onFinishedProgress(final ServerBase src, final int progress) {
                        
                        // The response can arrive after the dialog is gone, so it is dropped
                        // unless the fragment is still attached to an activity.
                        if (getActivity() != null && isAdded()) {
                            
                            CheckEmail request = (CheckEmail) src;
                            if (src.isResponseError()) {
                                showRequestError(src, progress);
                            } else if (mReplaceEmailView != null) {

                                if (request.emailHasAccount()) {

                                    // The warning popup is 300×300 dp, or 340×340 dp on tablet
                                    // layouts.
                                    int width = Utils.getDIP(300.0);
                                    int height = Utils.getDIP(300.0);
                                    if (Utils.isTabletLayout()) {
                                        width = Utils.getDIP(340.0);
                                        height = Utils.getDIP(340.0);
                                    }
                                    String text1 = getString(R.string.safeguard_replace_email_warning);
                                    Bundle args1 = new Bundle();
                                    args1.putString("message", text1);
                                    args1.putInt("width", width);
                                    args1.putInt("height", height);
                                    Message dialog1 = new Message();
                                    dialog1.setArguments(args1);
                                    dialog1.show(getActivity().getSupportFragmentManager(), "popup");
                                    return;
                                }
                                sendVerificationEmail(email);
                            } else if (mSwitchAccountView != null) {
                                
                                // Switch mode is the reverse of replace: the address must already
                                // have an account, otherwise a warning is shown and verification
                                // is skipped.
                                if (!request.emailHasAccount()) {
                                    
                                    int width = Utils.getDIP(300.0);
                                    int height = Utils.getDIP(320.0);
                                    if (Utils.isTabletLayout()) {
                                        width = Utils.getDIP(340.0);
                                        height = Utils.getDIP(300.0);
                                    }
                                    String text1 = getString(R.string.safeguard_switch_account_warning);
                                    Bundle args1 = new Bundle();
                                    args1.putString("message", text1);
                                    args1.putInt("width", width);
                                    args1.putInt("height", height);
                                    Message dialog1 = new Message();
                                    dialog1.setArguments(args1);
                                    dialog1.show(getActivity().getSupportFragmentManager(), "popup");
                                    return;
                                }
                                sendVerificationEmail(email);
                            }
                        }
                    }
                });
                // The request is only queued here on RunnableHelper; its outcome arrives in the
                // listener above.
                RunnableHelper.getInstance().pushRequest(request);
            } else {
                
                int height = Utils.getDIP(200.0);
                if (Utils.isTabletLayout()) {
                    height = Utils.getDIP(240.0);
                }
                Bundle args = new Bundle();
                String text = getString(R.string.safeguard_step1_email_warning);
                args.putString("message", text);
                args.putInt("height", height);
                Message ok = new Message();
                ok.setArguments(args);
                ok.show(getActivity().getSupportFragmentManager(), "popup");
            }
        });
        
        // Focus goes to the field right away; the keyboard itself is shown by the slide-in
        // callback.
        emailField.requestFocus(View.FOCUS_DOWN);
    }
    
    /**
     * Asks the server to send a verification mail, then either reports the error or moves on to
     * step 2.
     */
    private void sendVerificationEmail(String email) {
        
        VerifyEmail request = new VerifyEmail(email, new SimpleHttpListener() {
            @Override public void onFinishedProgress(final ServerBase src, final int progress) {
                
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                if (src.isResponseError()) {
                    
                    String error = src.getResponeString();
                    // An empty response body falls back to the numeric progress value: 500 gives
                    // "500: Internal server error", and 404 gives just "404: ".
                    if (TextUtils.isEmpty(error)) {
                        
                        StringBuilder sb = new StringBuilder();
                        sb.append(progress).append(": ");
                        if (progress == 500) {
                            sb.append("Internal server error");
                        }
                        error = sb.toString();
                    }                    
                    
                    int height = Utils.getDIP(200.0);
                    if (Utils.isTabletLayout()) {
                        height = Utils.getDIP(240.0);
                    }
                    Bundle args = new Bundle();
                    args.putString("title", "Error");
                    args.putString("message", error);
                    args.putInt("height", height);
                    Message ok = new Message();
                    ok.setArguments(args);
                    ok.show(getActivity().getSupportFragmentManager(), "popup");
                } else {
                    
                    // The address is only recorded as pending and unverified; this dialog closes
                    // before SafeguardStep2 opens for the next step.
                    Preferences.setPendingEmailAddress(email);
                    Preferences.setEmailVerified(false);
                    dismissAllowingStateLoss();
                    SafeguardStep2 step2 = new SafeguardStep2();
                    step2.show(getActivity().getSupportFragmentManager(), "popup");
                }
            }
        });
        RunnableHelper.getInstance().pushRequest(request);
    }

    
    /**
     * Only a result of 1 on the remove request acts; any other answer leaves everything as it was.
     */
    @Override public void onButtonClicked(int requestCode, int result) {
        if (requestCode == REQUEST_REMOVE_EMAIL && result == 1) {
            // RemoveEmail runs on a new Thread here rather than through RunnableHelper.
            Thread removeEmail = new Thread(new RemoveEmail(new SimpleHttpListener() {
                @Override public void onFinishedProgress(final ServerBase src, final int result) {
                    
                    // Errors are built into a message the same way as in sendVerificationEmail,
                    // from the response text or the numeric code.
                    if (src.isResponseError()) {
                        
                        String error = src.getResponeString();
                        if (TextUtils.isEmpty(error)) {

                            StringBuilder sb = new StringBuilder();
                            sb.append(result).append(": ");
                            if (result == 500) {
                                sb.append("Internal server error");
                            }
                            error = sb.toString();
                        }                    

                        int height = Utils.getDIP(200.0);
                        if (Utils.isTabletLayout()) {
                            height = Utils.getDIP(240.0);
                        }
                        Bundle args = new Bundle();
                        args.putString("title", "Error");
                        args.putString("message", error);
                        args.putInt("height", height);
                        Message ok = new Message();
                        ok.setArguments(args);
                        // Nothing is shown once the dialog has been closed.
                        if (isAdded())
                            ok.show(getActivity().getSupportFragmentManager(), "popup");
                    } else {
                        
                        // Clear all stats
                        GameListCache.getInstance().clearAllStats();
                        // After removal, clicking Done programmatically backs out of any sub-view
                        // or closes the dialog, but only while the fragment is still added.
                        if (isAdded())
                            mRootView.findViewById(R.id.done).performClick();
                    }
                }
            }));
            removeEmail.start();
        }
    }

}
