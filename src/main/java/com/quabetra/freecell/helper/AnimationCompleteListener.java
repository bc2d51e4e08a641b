/*
 * Callback with a single method to run when an animation finishes.
 */
package com.quabetra.freecell.helper;

public interface AnimationCompleteListener {
	
	/*
	 * onAnimationComplete
	 * 
	 */
	public abstract void onAnimationComplete();

}
