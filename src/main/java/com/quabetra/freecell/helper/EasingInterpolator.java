/*
 * Maps animation progress t in 0..1 through the sine curve chosen by Ease.
 */
package com.quabetra.freecell.helper;

import android.view.animation.Interpolator;

/**
 * Interpolator for the sine easing curves.
 */
public class EasingInterpolator implements Interpolator {

    private final Ease mEase;

    public EasingInterpolator(Ease ease) {
        mEase = ease;
    }

    @Override
    public float getInterpolation(float t) {
        if (mEase == Ease.SINE_OUT) {
            // This curve starts fast and eases to a stop: t = 0.5 gives about 0.707.
            return (float) Math.sin(t * Math.PI / 2);
        }
        // Every value other than SINE_OUT takes this curve, which gives 0 at t = 0, 0.5 at t = 0.5
        // and 1 at t = 1.
        return (float) (-(Math.cos(Math.PI * t) - 1) / 2);
    }
}
