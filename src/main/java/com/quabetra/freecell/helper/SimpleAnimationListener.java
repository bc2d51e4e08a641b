/*
 * Implements all three view-animation callbacks as empty methods, so a subclass can override just
 * the ones it needs.
 */
package com.quabetra.freecell.helper;

import android.view.animation.Animation;

/**
 * A no-op view-animation listener. Subclass it and override only the callbacks you need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
