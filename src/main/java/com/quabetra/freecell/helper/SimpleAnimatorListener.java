package com.quabetra.freecell.helper;

import android.animation.AnimatorListenerAdapter;

/**
 * A no-op animator listener. Subclass it and override only the callbacks you need.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
