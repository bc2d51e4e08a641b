/*
 * Shows a one- or two-button message popup. onCreate reads its title, text, button labels and
 * widths, height and spinner flag from the arguments bundle; onCreateView applies them to the
 * layout, and onActivityCreated applies them to the window. Each button passes its number and the
 * request code to the listener, then dismisses the popup. When a listener is set, back and outside
 * touches cannot cancel the popup, so it closes only through a button.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.helper.FontHelper;

public class Message extends BaseDialogFragment<Message.MessageButtonListener> {

    /**
     * Gets the request code from newInstance (0 when the popup was built without it) and 1 or 2
     * for the pressed button.
     */
    public interface MessageButtonListener {
        void onButtonClicked(int requestCode, int buttonNumber);
    }

    private static final String ARG_REQUEST_CODE = "requestCode";

    /**
     * All these fields are copied from the arguments in onCreate. Widths and height are used as
     * pixel sizes, and a button width of zero keeps the layout's own width.
     */
    private int mRequestCode = 0;
    private String mTitle;
    private String mMessage;
    private String mButtonText1;
    private String mButtonText2;
    private int mButtonWidth1;
    private int mButtonWidth2;
    private int mWidth;
    private int mHeight;
    private boolean mShowSpinner;

    /**
     * Stores only the request code. Keys such as "message" or "button2-text" must be added to
     * getArguments() before the popup is shown, because onCreate reads them all from that bundle.
     */
    public static Message newInstance(int requestCode) {
        Message fragment = new Message();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The registration lasts until onDismiss sets it back to null.
        Utils.setPopupDialog(this);

        // getArguments() is used without a check, so the fragment must always carry an arguments
        // bundle, as newInstance and PlayerName both provide.
        mRequestCode = getArguments().getInt("requestCode", 0);
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
        mButtonText1 = getArguments().getString("button1-text", getString(R.string.ok));
        // If "button2-text" is missing, this stays null and the second button is hidden.
        mButtonText2 = getArguments().getString("button2-text", null);
        mButtonWidth1 = getArguments().getInt("button1-width", 0);
        mButtonWidth2 = getArguments().getInt("button2-width", 0);

        int baseWidth = 320;
        int baseHeight = 258;
        // The default size is 320x258 before Utils.getDIP, or 480x380 on tablet layouts. A
        // "height" argument replaces only the height and is taken as already converted;
        // PlayerName, for example, passes Utils.getDIP(200).
        if (Utils.isTabletLayout()) {
            baseWidth = 480;
            baseHeight = 380;
        }
        mWidth = Utils.getDIP(baseWidth);
        mHeight = getArguments().getInt("height", Utils.getDIP(baseHeight));
        mShowSpinner = getArguments().getBoolean("show-spinner", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container);

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());
        message.setText(mMessage);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setTypeface(FontHelper.getHelveticaNeueBold());
        if (!Utils.isNullOrEmpty(mTitle)) {
            titleView.setText(mTitle);
        }

        if (mButtonText1 != null) {
            TextView button1 = (TextView) view.findViewById(R.id.button1);
            button1.setTypeface(FontHelper.getHelveticaNeueMedium());
            button1.setText(mButtonText1);
            if (mButtonWidth1 != 0) {
                button1.getLayoutParams().width = mButtonWidth1;
            }
        } else {
            TextView button1 = (TextView) view.findViewById(R.id.button1);
            button1.setText(R.string.ok);
        }


        if (mButtonText2 != null) {
            TextView button2 = (TextView) view.findViewById(R.id.button2);
            button2.setTypeface(FontHelper.getHelveticaNeueMedium());
            button2.setText(mButtonText2);
            if (mButtonWidth2 != 0) {
                button2.getLayoutParams().width = mButtonWidth2;
            }
        } else {
            view.findViewById(R.id.button2).setVisibility(View.GONE);
        }

        // The spinner is made visible and rotated without end only when "show-spinner" is true.
        if (mShowSpinner) {
            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_rotation);
            rotation.setRepeatCount(Animation.INFINITE);
            View animationSpinner = view.findViewById(R.id.spinner);
            animationSpinner.setVisibility(View.VISIBLE);
            animationSpinner.startAnimation(rotation);
        }

        // Both handlers call the listener before dismissing, so the callback runs while the
        // fragment is still attached.
        view.findViewById(R.id.button1).setOnClickListener(views -> {
            if (dialogCallback != null) {
                dialogCallback.onButtonClicked(mRequestCode, 1);
            }
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.button2).setOnClickListener(views -> {
            if (dialogCallback != null) {
                dialogCallback.onButtonClicked(mRequestCode, 2);
            }
            dismissAllowingStateLoss();
        });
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

        // The size is computed in onCreate but can only be applied here, once the dialog window
        // exists. The transparent background leaves only the inflated layout visible.
        getDialog().getWindow().setLayout(mWidth, mHeight);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getDialog().setCanceledOnTouchOutside(dialogCallback == null);
        getDialog().setCancelable(dialogCallback == null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);
        super.onDismiss(dialog);
    }
}
