/*
 * Chooses between a curve that slows to a stop and one that speeds up and then slows.
 */
package com.quabetra.freecell.helper;

/**
 * Easing curves for EasingInterpolator.
 */
public enum Ease {
    SINE_OUT,
    SINE_IN_OUT
}
