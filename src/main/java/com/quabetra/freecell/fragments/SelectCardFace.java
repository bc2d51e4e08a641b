/*
 * Shows a dialog where the player picks one of five card faces shown as images. The image for the
 * stored set from Preferences.getCardSet() is drawn at full opacity and the others at 0.4. A tap
 * dims every image, raises the tapped one, clears BitmapHelper's front image cache, reports the
 * set number under "prefCardSet" through Preferences.notifyChange, and bounces the image. A choice
 * applies as soon as it is tapped, so closing the dialog by any route keeps the last one.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetra.freecell.R;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.BitmapHelper;
import com.quabetra.freecell.helper.FontHelper;

public class SelectCardFace extends BaseDialogFragment<BaseDialogFragment.NoInterface> {
    /**
     * Kept so that deselectImages can reach the five images from outside onCreateView.
     */
    private View mRootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_cardface, container);
        final TextView title = mRootView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        final TextView message = mRootView.findViewById(R.id.message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());
        TextView done = mRootView.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });

        final ImageView cardface1 = mRootView.findViewById(R.id.cardface1);
        final ImageView cardface2 = mRootView.findViewById(R.id.cardface2);
        final ImageView cardface3 = mRootView.findViewById(R.id.cardface3);
        final ImageView cardface4 = mRootView.findViewById(R.id.cardface4);
        final ImageView cardface5 = mRootView.findViewById(R.id.cardface5);

        // Every image is dimmed first and then the stored set, 1 to 5, is raised; any other stored
        // value leaves all five images dimmed.
        deselectImages();
        switch (Preferences.getCardSet()) {
            case 1:
                cardface1.setAlpha(1.0f);
                break;
            case 2:
                cardface2.setAlpha(1.0f);
                break;
            case 3:
                cardface3.setAlpha(1.0f);
                break;
            case 4:
                cardface4.setAlpha(1.0f);
                break;
            case 5:
                cardface5.setAlpha(1.0f);
                break;
        }

        // The five listeners differ only in their image and set number; the front image cache is
        // cleared before the change is announced.
        mRootView.findViewById(R.id.cardface1).setOnClickListener(v -> {
            deselectImages();
            cardface1.setAlpha(1.0f);
            BitmapHelper.getInstance().clearFrontImageCache();
            Preferences.notifyChange("prefCardSet", 1);
            Utils.bounceView(cardface1);
        });
        mRootView.findViewById(R.id.cardface2).setOnClickListener(v -> {
            deselectImages();
            cardface2.setAlpha(1.0f);
            BitmapHelper.getInstance().clearFrontImageCache();
            Preferences.notifyChange("prefCardSet", 2);
            Utils.bounceView(cardface2);
        });
        mRootView.findViewById(R.id.cardface3).setOnClickListener(v -> {
            deselectImages();
            cardface3.setAlpha(1.0f);
            BitmapHelper.getInstance().clearFrontImageCache();
            Preferences.notifyChange("prefCardSet", 3);
            Utils.bounceView(cardface3);
        });
        mRootView.findViewById(R.id.cardface4).setOnClickListener(v -> {
            deselectImages();
            cardface4.setAlpha(1.0f);
            BitmapHelper.getInstance().clearFrontImageCache();
            Preferences.notifyChange("prefCardSet", 4);
            Utils.bounceView(cardface4);
        });
        mRootView.findViewById(R.id.cardface5).setOnClickListener(v -> {
            deselectImages();
            cardface5.setAlpha(1.0f);
            BitmapHelper.getInstance().clearFrontImageCache();
            Preferences.notifyChange("prefCardSet", 5);
            Utils.bounceView(cardface5);
        });
        mRootView.findViewById(R.id.done).setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });
        return mRootView;
    }

    /**
     * Looks up each of the five images again and sets it to 0.4 alpha; each caller then raises one
     * image, so after a tap exactly one image is fully opaque.
     */
    private void deselectImages() {
        mRootView.findViewById(R.id.cardface1).setAlpha(0.4f);
        mRootView.findViewById(R.id.cardface2).setAlpha(0.4f);
        mRootView.findViewById(R.id.cardface3).setAlpha(0.4f);
        mRootView.findViewById(R.id.cardface4).setAlpha(0.4f);
        mRootView.findViewById(R.id.cardface5).setAlpha(0.4f);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Fade animation used when this dialog window opens and closes.
        dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is 320 x 320 dp on phones and 480 x 460 dp on tablet layouts.
        int width = Utils.getDIP(320);
        int height = Utils.getDIP(320);
        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(480);
            height = Utils.getDIP(460);
        }
        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps close the dialog as done does; nothing needs saving because each
        // tap has already applied its choice.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
