/*
 * Static helpers that start one-shot animations on an Android View: resizing layout width or
 * height, rotating, translating, sliding in or out, and fading, each optionally reporting to a
 * caller's listener. adjustHeight, adjustWidth and rotate use property animators inside an
 * AnimatorSet fixed at 300 ms, which change the view's real layout size or rotation on each frame.
 * The other helpers use view animations, which change only how the view is drawn. Every helper
 * returns at once without waiting for the animation, and exceptions raised while starting it are
 * swallowed, so the caller sees no error.
 */
package com.quabetra.freecell.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {
	
	/**
	 * Delegates to the platform loader of the same name, which throws for a resource id it cannot
	 * find.
	 */
	public static Animation loadAnimation(final Context context, int animResId) {
		return android.view.animation.AnimationUtils.loadAnimation(context, animResId);
	}
	
	
	// ------------
	// EXPAND/COLLAPSE STYLE
	
	public static void adjustHeight(final View view, int startHeight, int endHeight, 
									final Animator.AnimatorListener listener) {
		try {
			// ValueAnimator and AnimatorSet exist only from API level 11; older devices jump
			// straight to endHeight with no animation, and the listener is never called.
			if (Build.VERSION.SDK_INT >= 11) {
				
				ValueAnimator heightAnim = ValueAnimator.ofInt(startHeight, endHeight);
				heightAnim.setInterpolator(new DecelerateInterpolator());
				
				// Each frame writes the current int into the layout params height and requests a
				// layout, so neighbouring views reflow as the view grows or shrinks.
				heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						// A view with no layout params throws here, and the catch drops that frame
						// silently.
						try {
							Integer value = (Integer)animation.getAnimatedValue();
			
							view.getLayoutParams().height = value.intValue();
							view.requestLayout();
			
						} catch (Exception e) {
						}
					}
				});
				
				
				AnimatorSet anim = new AnimatorSet();
				// The set's 300 ms duration overrides the child animator's own duration.
				anim.setDuration(300);
				anim.playTogether(heightAnim);
	            
				// The listener goes on the set, so its end callback fires once the height
				// animation finishes.
				if (listener != null)
	            anim.addListener(listener);
	            
				anim.start();
				
			} else {
				view.getLayoutParams().height = endHeight;
				view.requestLayout();
			}
			
		} catch (Exception e) {
			// nothing
		}
	}
	
	
	public static void adjustWidth(final View view, final int startWidth, final int endWidth, 
			   final Animator.AnimatorListener listener) {
		try {
			// Same scheme as adjustHeight, applied to the layout width.
			if (Build.VERSION.SDK_INT >= 11) {
				
				ValueAnimator widthAnim = ValueAnimator.ofInt(startWidth, endWidth);
				widthAnim.setInterpolator(new DecelerateInterpolator());
				
				widthAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						try {
							Integer value = (Integer)animation.getAnimatedValue();
							
							view.getLayoutParams().width = value.intValue();
							view.requestLayout();
							
						} catch (Exception e) {
						}
					}
				});
				
				
				AnimatorSet anim = new AnimatorSet();
				anim.setDuration(300);
				anim.playTogether(widthAnim);  
				
				if (listener != null)
					anim.addListener(listener);
				
				anim.start();
				
			} else {
				view.getLayoutParams().width = endWidth;
				view.requestLayout();
			}
			
		} catch (Exception e) {
			// nothing
		}
	}
	
	
	//
	// Rotation
	//

	public static void rotate90(View view, Animation.AnimationListener listener, 
							boolean expand, int duration) {
		
		if (view == null) return;
		
		float startDeg, endDeg;
		
		// Expanding turns from 0 to 90 degrees and collapsing from 90 back to 0, both about the
		// view's center.
		if (expand) {
			startDeg = 0f;
			endDeg = 90f;
		} else {
			startDeg = 90f;
			endDeg = 0f;
		}
		try {
			RotateAnimation anim90 = new RotateAnimation(startDeg, endDeg, 
	                RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
	                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			
			anim90.setDuration(duration);
			// fillAfter keeps the view drawn at the end angle once the animation stops; without it
			// the drawing snaps back to unrotated.
			anim90.setFillAfter(true);
	        
	        if (listener != null)
	        	anim90.setAnimationListener(listener);
	        
	        view.startAnimation(anim90);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void rotate(final View view, float startDeg, float endDeg, 
			  					final Animator.AnimatorListener listener) {
		if (view == null) return;
		try {
			
			// Unlike rotate90, this sets the view's rotation property, so the end angle stays
			// without any fillAfter.
			ValueAnimator anim = ValueAnimator.ofFloat(startDeg, endDeg);
			anim.setInterpolator(new LinearInterpolator());
						
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					try {
						Float value = (Float)animation.getAnimatedValue();
						view.setRotation(value);
						view.requestLayout();
						
					} catch (Exception e) {
					}
				}
			});
			
			
			AnimatorSet animSet = new AnimatorSet();
			// The 300 ms is fixed; callers cannot pass a duration.
			animSet.setDuration(300);  // default
			
			animSet.playTogether(anim);  

			if (listener != null)
				animSet.addListener(listener);

		    animSet.start();
	        
		} catch (Exception e) {
			// nothing
		}
	}


	public static void translateView(View view, Animation.AnimationListener listener, 
									int xDelta, int yDelta, int duration) {
		
		if (view == null) return;
		
		try {
			// Deltas are pixels from the view's current spot; e.g. xDelta 100 and yDelta -50 end
			// 100 to the right and 50 up, held there by fillAfter while the layout position stays
			// unchanged.
			TranslateAnimation anim = new TranslateAnimation(0, xDelta, 0, yDelta);  // fromX, toX, fromY, toY
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        anim.setFillAfter(true);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
			
		} catch (Exception e) {
		}	
	}
	
	
	// ------------
	// SLIDING STYLE
	
	public static void slideOutToLeft(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			// X runs from 0 to minus one full parent width, so the view leaves past the left edge;
			// Y stays put.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
	        		TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0);
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        // Visibility becomes GONE right after the start, so layout drops the view at once
	        // instead of when the animation ends.
	        view.setVisibility(View.GONE);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void slideOutToRight(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			// Mirror of slideOutToLeft, ending one parent width to the right.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
	        		TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0);
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        view.setVisibility(View.GONE);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void slideOutUp(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			// Moves up by the view's own height, not the parent's.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        view.setVisibility(View.GONE);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void slideOutDown(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			// Moves down by one view height.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        view.setVisibility(View.GONE);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void slideInUp(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			// Starts one view height below and ends at the view's place; VISIBLE is set right
			// after the start so the view shows during the slide.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 1.0f, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0);
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        view.setVisibility(View.VISIBLE);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void slideInDown(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			// Starts one view height above the view's place.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, -1.0f, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0);
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        view.setVisibility(View.VISIBLE);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void slideInFromLeft(View view, Animation.AnimationListener listener, int duration) {
		// -1.0 starts the view one full parent width to the left of its place.
		AnimationUtils.slideInFromLeft(view, listener, -1.0f, duration);
	}
	
	public static void slideInFromLeft(View view, Animation.AnimationListener listener, float xFrom, int duration) {
		if (view == null) return;
		
		try {
			// xFrom is a fraction of the parent width; e.g. -0.5 starts half a parent width to the
			// left, and 0 gives no horizontal motion.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, xFrom,
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0);
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        view.setVisibility(View.VISIBLE);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void slideInFromRight(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			// Starts one parent width to the right and slides back to the view's place.
			TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0, 
	        		TranslateAnimation.RELATIVE_TO_SELF, 0);
			
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        view.setVisibility(View.VISIBLE);
			
		} catch (Throwable e) {
		}	
	}
	
	
	// ------------
	// FADING STYLE
	
	public static void fadeIn(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			AlphaAnimation anim = new AlphaAnimation(0, 1f);
			
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        // Made visible before the alpha animation starts, so the fade from 0 to 1 can be seen.
	        view.setVisibility(View.VISIBLE);
	        view.startAnimation(anim);
			
		} catch (Throwable e) {
		}	
	}
	
	
	public static void fadeOut(View view, Animation.AnimationListener listener, int duration) {
		if (view == null) return;
		
		try {
			// Fades from full to zero opacity, but visibility is set to GONE right after the
			// start, as in the slide-out helpers.
			AlphaAnimation anim = new AlphaAnimation(1f, 0);
	        
			anim.setDuration(duration);
	        
	        if (listener != null)
	        	anim.setAnimationListener(listener);
	        
	        view.startAnimation(anim);
	        view.setVisibility(View.GONE);
			
		} catch (Throwable e) {
		}	
	}
	
}
