/*
 * Hosts card and placeholder views at explicit coordinates, turns touches into taps, drags and
 * drops on the active game's stacks, handles pinch and double-tap zoom, and plays end-of-game card
 * animations. A touch flows from onTouchEvent through getTouchedCard or getDropTarget into Game
 * calls such as touchOnStack, canBeginDrag and dropCard, and dragInfo holds the one gesture in
 * progress from touch-down to touch-up. Zooming rewrites the static card sizes in Constants and
 * Stack with initializeConstants followed by scaleConstants, then has the game lay out its stacks
 * again; that order matters because scaleConstants multiplies whatever sizes are current. A win
 * runs doWinningAnimation, then initCards, then getAnimation, which chains an optional gathering
 * step with one chosen effect. When the effect ends, or when the full-screen overlay is tapped,
 * the winning stats dialog is shown once.
 */
package com.quabetra.freecell.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.activity.AbsBaseActivity;
import com.quabetra.freecell.activity.MainActivity;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.fragments.WinningStats;
import com.quabetra.freecell.game.Card;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.game.Placeholder;
import com.quabetra.freecell.game.Stack;
import com.quabetra.freecell.helper.CardAlphabet;
import com.quabetra.freecell.helper.DragInfo;
import com.quabetra.freecell.helper.Letter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Extends AbsoluteLayout so each child sits at the x and y given in its layout params, and acts as
 * its own listener for the gesture detector's long-press and double-tap callbacks.
 */
public class GameBoard extends AbsoluteLayout implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {

    private static final String TAG = "GameBoard";

    /**
     * Animation ids passed to doWinningAnimation and matched in getAnimation; ANIMATION_NONE
     * matches no branch there, so it produces an empty sequential set.
     */
    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_WORD = 1;
    public static final int ANIMATION_WATERFALL = 2;
    public static final int ANIMATION_WINNING = 3;
    public static final int ANIMATION_BOUNCING = 4;

    /**
     * Phase durations in milliseconds; PERIOD_CARDS_BOUNCING is also the end value of the bouncing
     * ValueAnimator, whose animated value the update listener reads as a time in milliseconds.
     */
    public static final long PERIOD_CARDS_GATHERING = 200L;
    public static final long PERIOD_CARDS_FORM_WORD = 3000L;
    public static final long PERIOD_CARDS_BOUNCING = 30000L;
    public static final long PERIOD_CARDS_WINNING_PREPARING = 2000L;
    public static final long PERIOD_CARDS_WATERFALL_PREPARING = 2000L;
    public static final long PERIOD_CARDS_WAITING_GATHERED = 1000L;
    public static final long PERIOD_CARDS_WAITING_ANIMATED = 3000L;
    public static final long PERIOD_CARDS_WINNING = 6000L;
    public static final long PERIOD_CARDS_WINNING_WINK = 200L;
    public static final long PERIOD_CARDS_WATERFALL = 3000L;

    /**
     * Amplitude in radians (60 degrees) of the sway in getWinningAnimation, where delta =
     * sin(phase) times this value.
     */
    public static final float ROTATION_CARDS_WINNING = (float)(Math.PI/3);

	/**
	 * Distance a press may travel on either axis from its touch-down point and still count as a
	 * tap rather than the start of a drag.
	 */
	private static int SIMPLE_TAP_TOLERANCE_PIXELS = Utils.getDIP(8);

	/**
	 * Touch-down position, used both for the tap tolerance test and as the first reference point
	 * for auto-scrolling.
	 */
	private int lastTouchDownX = 0;

	private int lastTouchDownY = 0;

	/**
	 * Gesture in progress: created on ACTION_DOWN over a card, marked started once movement passes
	 * the tolerance and the game allows it, and cleared on ACTION_UP; null means no card is held.
	 */
	private DragInfo dragInfo;

	/**
	 * Enclosing scroll container, looked up on the first touch-down; its scrolling is switched off
	 * while a card is held so moving a card does not scroll the board.
	 */
	private CustomScrollView mScrollView;

	private int mCurAnimation;

	/**
	 * Set when a playing animation is cut short by onPause or by setAnimationInterrupted; it is
	 * written to the saved instance state so the flag survives recreation.
	 */
	private boolean mAnimationInterrupted;

    /**
     * True from the start callback of the win animation until it ends, is interrupted or the board
     * is paused.
     */
    private boolean mAnimationPlaying;

	/**
	 * Listener kept by setOnLongClickListener and fired from onLongPress.
	 */
	private View.OnLongClickListener mLongClickListener;

	/**
	 * Root set of the current win animation, kept so onPause and interruptAnimation can cancel it.
	 */
	private AnimatorSet mAnimatorSet;

    /**
     * Zoom factor shared by every board; pinching keeps it between 0.5 and 1.2, while
     * scaleConstants and double-tap set it directly.
     */
    private static float scale = 1.0f;

	/**
	 * Distinct top-left positions of the cards when an animation starts; if fewer than four are
	 * present, getAnimation replaces them with four generated slots and gathers the cards there
	 * first.
	 */
	private List<Point> mCardGatheredPositions = new ArrayList<Point>();

	/**
	 * Card views taking part in the animation, filled by initCards; findCard searches it by suit
	 * and rank.
	 */
	private List<Card> mCardsList = new ArrayList<Card>();

	/**
	 * Board size and nominal card size for animations, set by initValues: the card is an eighth of
	 * the screen width, with height in a 94:141 ratio.
	 */
	private int mScreenHeight;
    private int mScreenWidth;
	private int mCardWidth, mCardHeight;
	/**
	 * Pointer y at the previous move event, compared with the current y to pick the auto-scroll
	 * direction.
	 */
	private int mLastY;

    /**
     * Looping tune for the win animation; it is stopped and released on end, pause or interrupt.
     */
    private MediaPlayer player = null;

    /**
     * Diagonal of the view in pixels, computed in double so the squares cannot overflow int; a
     * 1080 by 1920 board gives about 2203.
     */
    public double maxPossibleDistance()
	{
		@SuppressWarnings("SuspiciousNameCombination")
		double dist = Math.sqrt((double) getWidth()*getWidth() + (double) getHeight()*getHeight());
		return dist;
	}

	/**
	 * Sets up pinch detection through ScaleListener and a gesture detector that reports single,
	 * long and double taps back to this view.
	 */
	public GameBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        gestureDetector.setOnDoubleTapListener(this);
    }

	/**
	 * Keeps doWinningStats to one dialog per animation run; doWinningAnimation clears it.
	 */
	private boolean bStatsShown = false;

    /**
     * Pinch handler that rebuilds the card sizes from their base values on each step, applies the
     * accumulated scale and has the game reposition its stacks.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch is refused while the app reports an animation or while a card is held, so
            // cards are not resized in the middle of a drag.
            return !QuabetraApp.isAnimating() && (dragInfo == null);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (Preferences.isPinchToZoomEnabled()) {

                // The factor accumulates across events and is clamped; for example 1.1 times 1.15
                // gives 1.265, which becomes 1.2.
                scale *= detector.getScaleFactor();
                scale = Math.max(0.5f, Math.min(scale, 1.2f));

                Game game = GameCache.getInstance().getActiveGame();
                if (game != null) {
                    // The base sizes must be recomputed first, because scaleConstants multiplies
                    // the current statics and would otherwise compound the factor on every event.
                    initializeConstants(game.getNumTableColumns());
                    scaleConstants(scale);

                    game.setStackPositions(true);
                }

                return true;
            }

            // With pinch zoom switched off, the event is not consumed and the scale is left
            // unchanged.
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Game game = GameCache.getInstance().getActiveGame();
            if (game != null) {
                int screenWidth = Utils.getScreenWidth();
                // If zooming in made the layout wider than the screen, the scale falls back to the
                // game's own factor and the stacks are laid out again; in either case the
                // resulting factor is persisted.
                if (game.calculateWidth() > screenWidth) {

                    // reset to initial state for current number of columns
                    scale = (float) game.getScaleFactor();
                    initializeConstants(game.getNumTableColumns());
                    scaleConstants(scale);

                    game.setStackPositions(true);
                }

                Preferences.setScaleFactor(scale);
            }
        }
    }

    /**
     * Stops the win animation and its music when the overlay is tapped, then shows the stats
     * dialog at once. Listeners are removed before cancel because AnimatorSet.cancel also calls
     * onAnimationEnd, which would otherwise schedule the delayed dialog as well.
     */
    private void interruptAnimation() {
        try {
            mAnimationPlaying = false;
            if (mAnimatorSet != null) {
                mAnimatorSet.removeAllListeners();
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }
            doWinningStats();
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }
    }

    /**
     * Multiplies the current card size and stack offsets by factor and records factor as the
     * scale, so it must follow initializeConstants. Casting truncates, so a height of 141 at
     * factor 0.8 becomes 112.
     */
    public static void scaleConstants(double factor) {
        scale = (float) factor;
        Constants.CARDCLASS_WIDTH = (int) (Constants.CARDCLASS_WIDTH * scale);
        Constants.CARDCLASS_HEIGHT = (int) (Constants.CARDCLASS_HEIGHT * scale);

        Stack.DEFAULT_FACE_DOWN_DISPLACE_Y = (int) (Stack.DEFAULT_FACE_DOWN_DISPLACE_Y * scale);
        Stack.DEFAULT_FACE_UP_DISPLACE_Y = (int) (Stack.DEFAULT_FACE_UP_DISPLACE_Y * scale);
    }

    /**
     * Sets spacing and a base card size for the screen class, then widens the cards so
     * numTableColumns cards plus numTableColumns + 2 gaps fill the shorter screen side less a
     * margin. Height is 1.5 times the width, the face-up overlap is 40% of the height and the
     * face-down overlap is half of that. numTableColumns must be positive, since zero would make
     * the integer division throw ArithmeticException.
     */
    public static void initializeConstants(int numTableColumns) {

        if (Utils.isXLargeLayout()) {

            Constants.GAME_TABLE_TOP_BUFFER = Utils.getDIP(24);
            Constants.GAME_TABLE_LEFT_BUFFER = Utils.getDIP(8);

            // set to zero to take up whole width
            Constants.GAME_TABLE_PORTRAIT_MARGIN = 0;

            Constants.STACK_SPACING = Utils.getDIP(8);
            Constants.CARDCLASS_WIDTH = Utils.getDIP(94);
            Constants.CARDCLASS_HEIGHT = Utils.getDIP(141);
        }
        else if (Utils.isLargeLayout()) {

            Constants.GAME_TABLE_TOP_BUFFER = Utils.getDIP(24);
            Constants.GAME_TABLE_LEFT_BUFFER = Utils.getDIP(8);

            // set to zero to take up whole width
            Constants.GAME_TABLE_PORTRAIT_MARGIN = 0;

            Constants.STACK_SPACING = Utils.getDIP(8);
            Constants.CARDCLASS_WIDTH = Utils.getDIP(94);
            Constants.CARDCLASS_HEIGHT = Utils.getDIP(141);
        }
        else {
            Constants.GAME_TABLE_TOP_BUFFER = Utils.getDIP(16);
            Constants.GAME_TABLE_LEFT_BUFFER = Utils.getDIP(4);

            // set to zero to take up whole width
            Constants.GAME_TABLE_PORTRAIT_MARGIN = 0;

            Constants.STACK_SPACING = Utils.getDIP(2);
            Constants.CARDCLASS_WIDTH = Utils.getDIP(40);
            Constants.CARDCLASS_HEIGHT = Utils.getDIP(60);
        }

        // The activity's own screen size overrides the Utils values when an activity is available;
        // the shorter side is used in both cases.
        AbsBaseActivity activity = (AbsBaseActivity) Utils.getActivityContext();

        int screenWidth = Math.min(Utils.getScreenWidth(), Utils.getScreenHeight());
        if (activity != null) {
            screenWidth = Math.min(activity.getScreenWidth(), activity.getScreenHeight());
        }

        // Example with a shorter side of 1080, 8 columns, a base width of 100 and spacing of 5:
        // 1080 - (800 + 50) = 230, and a 42 px margin leaves 188.
        int freeSpaceWidth = screenWidth - (
                Constants.CARDCLASS_WIDTH*numTableColumns +
                        Constants.STACK_SPACING*(numTableColumns+2));

        // Portrait screens under 360 dp smallest width keep an 8 dp margin, and all others keep 16
        // dp.
        if (Utils.isPortrait() && Utils.getSwDp() < 360) {
            freeSpaceWidth -= Utils.getDIP(8);
        }
        else {
            freeSpaceWidth -= Utils.getDIP(16);
        }

        // spread the free space evenly over the columns
        double cardWidth = freeSpaceWidth/numTableColumns + Constants.CARDCLASS_WIDTH;

        Constants.CARDCLASS_WIDTH = (int) cardWidth;
        Constants.CARDCLASS_HEIGHT = (int) (1.5 * cardWidth);

        Stack.DEFAULT_FACE_UP_DISPLACE_Y = (int)(Constants.CARDCLASS_HEIGHT * 0.4);
        Stack.DEFAULT_FACE_DOWN_DISPLACE_Y = Stack.DEFAULT_FACE_UP_DISPLACE_Y/2;

        Debugging.d(TAG, "Card width=" + Constants.CARDCLASS_WIDTH + ", height=" + Constants.CARDCLASS_HEIGHT);
    }

    /**
     * Measures the children, then sizes the board to enclose every visible child's position plus
     * one card, but never smaller than the screen width or the usable screen height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int maxHeight = 0;
        int maxWidth = 0;

        // Find out how big everything should be
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                // Every child is measured with the card constants rather than its own measured
                // size.
                int childRight = (int)child.getX() + Constants.CARDCLASS_WIDTH;
                int childBottom = (int)child.getY() + Constants.CARDCLASS_HEIGHT;
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        // Usable height starts from the activity's screen height and loses the toolbar height when
        // the toolbar is shown.
        MainActivity mainActivity = (MainActivity)getContext();
        int screenHeight = mainActivity.getScreenHeight();
        if (!Preferences.isToolbarHidden()) {
            screenHeight -= mainActivity.getToolbarHeight();
        }

        // When the status bar is enabled, its height is read from the system dimension resource
        // and subtracted; a missing resource (id 0) leaves the height as it is.
        if (Preferences.isStatusBarEnabled()) {
            // status-bar height
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int result = getResources().getDimensionPixelSize(resourceId);
                Log.d(TAG, "status_bar_height="+result);
                screenHeight -= result;
            }
        }
        else {

            // navigation-bar height
            boolean hasMenuKey = ViewConfiguration.get(getContext()).hasPermanentMenuKey();

            // With the status bar off, the navigation bar height is added back only on devices
            // that report a permanent menu key.
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0 && hasMenuKey) {
                int result = getResources().getDimensionPixelSize(resourceId);
                Log.d(TAG, "navigation_bar_height="+result);
                screenHeight += result;
            }
        }

        maxHeight = Math.max(maxHeight, screenHeight);

        int screenWidth = Utils.getScreenWidth();
        maxWidth = Math.max(maxWidth, screenWidth);

        // resolveSizeAndState lets the parent's measure spec cap or fix these wanted sizes.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0));

    }

    /**
     * Only the interruption flag is saved; the animation itself is not resumed from the bundle.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putBoolean("animInterrupted", mAnimationInterrupted);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        mAnimationInterrupted = savedInstanceState.getBoolean("animInterrupted");
    }

    public void reset() {
		mAnimationInterrupted = false;
	}

    public boolean isAnimationPlaying() {
        return mAnimationPlaying;
    }

    public boolean animationInterrupted() {
		return mAnimationInterrupted;
	}

	public void setAnimationInterrupted() {
		mAnimationInterrupted = true;
	}

	/**
	 * Marks a running animation as interrupted, cancels it with its listeners removed so no end
	 * callback schedules the stats dialog, and releases the music. Unlike interruptAnimation, it
	 * keeps the reference in mAnimatorSet and shows no dialog.
	 */
	public void onPause() {
        try {
            if (mAnimationPlaying) {
                mAnimationInterrupted = true;
            }
            if (mAnimatorSet != null) {
                mAnimatorSet.removeAllListeners();
                mAnimatorSet.cancel();
            }
            if (player != null && player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }

            mAnimationPlaying = false;
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }
	}

	/**
	 * Adds a card at the given position, sized from the static card constants as they are at the
	 * time of the call.
	 */
	public void addCard(Card card, int x, int y) {
        LayoutParams lp = new LayoutParams(
                Constants.CARDCLASS_WIDTH,
                Constants.CARDCLASS_HEIGHT,
                x, y);
        addView(card, lp);
	}

	/**
	 * Adds a card at the origin with the current card size.
	 */
	public void addCard(Card card) {
        LayoutParams lp = new LayoutParams(
                Constants.CARDCLASS_WIDTH,
                Constants.CARDCLASS_HEIGHT,
                0,
                0);
        addView(card, lp);
	}

	/**
	 * Adds a stack's placeholder at the origin with the current card size; drop and touch lookups
	 * find stacks only through these placeholder children.
	 */
	public void addPlaceholder(Placeholder placeholder) {
        LayoutParams lp = new LayoutParams(
                Constants.CARDCLASS_WIDTH,
                Constants.CARDCLASS_HEIGHT,
                0,
                0);
        addView(placeholder, lp);
	}

    // adjust for top margin
	public int getBoardHeight() {
        // Screen height less a 24 dp top margin and, when the toolbar is visible, the toolbar
        // height.
        MainActivity mainActivity = (MainActivity)getContext();
		int result = mainActivity.getScreenHeight() - Utils.getDIP(24);
        if (!Preferences.isToolbarHidden()) {
            result -= QuabetraApp.getToolbarHeight();
        }
        return result;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
        if (Preferences.isDoubleTapToZoomEnabled()) {

            final Game game = GameCache.getInstance().getActiveGame();
            if (game != null) {

                float scaleEnd = (float) game.getScaleFactor();
                // Written as a negation so that a scale equal to the default also counts as zoomed
                // in and leads to zooming out.
                if (!(scale < scaleEnd)) {
                    scaleEnd = 0.5f;
                }

                float scaleStart = scale;
                ValueAnimator anim = ValueAnimator.ofFloat(scaleStart, scaleEnd);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        try {
                            Float value = (Float) valueAnimator.getAnimatedValue();

                            // Each frame rebuilds the base sizes before scaling, for the same
                            // reason as in ScaleListener.onScale.
                            initializeConstants(game.getNumTableColumns());
                            scaleConstants(value);

                            game.setStackPositions(true);
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                set.playTogether(anim);
                set.start();

                Preferences.setScaleFactor(scaleEnd);

                return true;
            }
        }

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
        if (mLongClickListener != null) {
            mLongClickListener.onLongClick(this);
        }
	}

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        mLongClickListener = listener;
    }

    @Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

    /**
     * Both detectors are created in the constructor and fed from the end of onTouchEvent.
     */
    ScaleGestureDetector scaleDetector;
    GestureDetectorCompat gestureDetector;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

        if (QuabetraApp.isAnimating()) {
            return false;
        }

		Game game;

        try {

            int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Decided before the branches: the drop path runs only if a drag really started, so a
            // touch-up after a press that never moved is treated as a tap further down.
            boolean endDrag = dragInfo != null && dragInfo.started && (action == MotionEvent.ACTION_UP);

            if (action == MotionEvent.ACTION_DOWN) {
                if (mScrollView == null) {
                    AppCompatActivity activity = (AppCompatActivity) getContext();
                    mScrollView = activity.findViewById(R.id.gameboard_container);
                }
                lastTouchDownX = x;
                lastTouchDownY = y;
            }

            if (dragInfo == null && action == MotionEvent.ACTION_DOWN) // start drag
            {
                Card card = getTouchedCard(x, y);

                if (card != null) {
                    // Offset of the touch inside the card, kept so the card does not jump under
                    // the finger; a touch at (130, 420) on a card at (100, 400) gives dx 30 and dy
                    // 20.
                    int dx = x - (int) card.getX();
                    int dy = y - (int) card.getY();

                    Debugging.d(TAG, "getTouchedCard()=" + card);
                    // The press is recorded but not started; it becomes a drag only after the
                    // movement exceeds the tap tolerance.
                    dragInfo = new DragInfo(card, dx, dy, (int) card.getX(), (int) card.getY(), false);
                    mScrollView.setEnableScrolling(false);

                    // Returning here keeps this touch-down from the gesture and scale detectors,
                    // so they never see a press that lands on a card.
                    return true;
                }
            } else if (dragInfo != null && action == MotionEvent.ACTION_MOVE) {

                int xMove = Math.abs(lastTouchDownX - x);
                int yMove = Math.abs(lastTouchDownY - y);

                // With a 21 px tolerance, moving from (100, 100) to (110, 125) gives yMove 25, so
                // startDrag runs. If the game refuses, started stays false and the test repeats on
                // the next move.
                if (!dragInfo.started && (xMove > SIMPLE_TAP_TOLERANCE_PIXELS || yMove > SIMPLE_TAP_TOLERANCE_PIXELS)) {
                    startDrag();
                    mLastY = lastTouchDownY;
                }

                // Each dragged card follows the pointer and sits below the first by its stack's
                // face-up offset; with an offset of 60, the third card is 120 px lower.
                if (dragInfo.cards != null) {
                    int cardIndex = 0;
                    for (Card draggedCard : dragInfo.cards) {
                        draggedCard.setX(x - dragInfo.dx);
                        draggedCard.setY(y - dragInfo.dy + draggedCard.stack.faceUpDisplaceY * cardIndex);
                        ++cardIndex;
                    }
                }

                // auto scrolling
                int originY = mScrollView.getScrollY();

                // Only moves under 50 px since the last event scroll, so a sudden jump does not.
                // Scrolling goes 10 px up while the pointer is in the upper half of the visible
                // area and the view is not at the top, and 10 px down in the lower half while
                // content remains below.
                if (Math.abs(y - mLastY) < 50) {
                    int deviceHeight = mScrollView.getMeasuredHeight();
                    int contentHeight = this.getMeasuredHeight();
                    int speed = 10;

                    // move up
                    if (y < mLastY) {
                        if (originY > 0) {
                            Log.d(TAG, "moving up");
                            if ((float) (y - originY) < deviceHeight / 2)
                                mScrollView.smoothScrollBy(0, 0 - speed);
                        }
                    }
                    // move down
                    else if (y > mLastY) {
                        if (((contentHeight - deviceHeight) > originY) && ((float) (y - originY) > deviceHeight / 2))
                            mScrollView.smoothScrollBy(0, speed);
                    }
                }

                // Updated on every move, including jumps too large to scroll.
                mLastY = y;

            } else if (endDrag) {
                // Scrolling is restored before the drop is handled, so an exception inside endDrag
                // does not leave it disabled.
                mScrollView.setEnableScrolling(true);
                endDrag(x, y);
            }
            // handle tap
            else if (dragInfo == null || !dragInfo.started) // no drag
            {
                // A tap on a pressed card goes to that card's stack with the card. Otherwise a
                // stack whose placeholder contains the point gets a tap without a card, and a tap
                // on empty board clears the game's selection.
                if (action == MotionEvent.ACTION_UP) {
                    if (dragInfo != null) // have "card" that user is tapping on..
                    {
                        game = GameCache.getInstance().getActiveGame();
                        game.touchOnStack(dragInfo.card.stack, dragInfo.card);
                    } else {
                        Object object = getDropTarget(x, y);
                        if (object instanceof Stack) {
                            Stack stack = (Stack) object;
                            game = GameCache.getInstance().getActiveGame();
                            game.touchOnStack(stack, null);
                        } else {
                            game = GameCache.getInstance().getActiveGame();
                            if (game != null) {
                                game.deselectCard();
                            }
                        }
                    }

                    mScrollView.setEnableScrolling(true);
                    // Any touch-up without a started drag ends the gesture here.
                    dragInfo = null;
                }
            }
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }

        // The detectors get the event after the board's own handling, even when that handling
        // threw.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

		return true;
	}

	/**
	 * Asks the game whether the pressed card may be picked up. If so, it lists that card and every
	 * card reached through nextCard, marks the drag started, notifies the card and cancels hints.
	 * If refused, dragInfo stays unstarted and the touch-up later counts as a tap.
	 */
	private void startDrag() {

        try {
            // check to see if move is valid
            Game game = GameCache.getInstance().getActiveGame();
            if (game.canBeginDrag(dragInfo.card)) {
                Log.d(TAG, "drag started");
                dragInfo.cards = new ArrayList<Card>();
                dragInfo.cards.add(dragInfo.card);
                dragInfo.started = true;

                dragInfo.card.startDrag();
                QuabetraApp.cancelCardHints();

                // collect the cards being dragged along
                Card next = dragInfo.card.nextCard;

                while (next != null) {
                    dragInfo.cards.add(next);
                    next = next.nextCard;
                }
            }
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }
	}

	/**
	 * Drops the card on the first stack accepted by getDropTarget(Card) and otherwise hands the
	 * release point to the card. dragInfo is cleared in every case, including after an exception.
	 */
	private void endDrag(int x, int y) {

        try {
            Stack stack = getDropTarget(dragInfo.card);
            if (stack != null) {
                Game game = GameCache.getInstance().getActiveGame();
                game.dropCard(dragInfo.card, stack);
            }
            else {
                Log.d(TAG, "** invalid move");
                // invalid, send back to orig position
                dragInfo.card.endDrag(x, y);
            }
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }

        dragInfo = null;
	}

	/**
	 * Scans children from the last added to the first, looking only at placeholders. A stack
	 * qualifies if it is not the card's own stack, it intersects the card and the game allows the
	 * drop. The first match wins, so when the card overlaps two stacks the later-added placeholder
	 * is chosen. Null means no valid target.
	 */
	private Stack getDropTarget(Card card) {

        try {
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View view = getChildAt(i);
                if (view instanceof Placeholder) {
                    Stack stack = ((Placeholder) view).getStack();
                    if (!card.stack.equals(stack) && stack.intersects(card)) {
                        Game game = GameCache.getInstance().getActiveGame();
                        if (game.canDropCard(card, stack)) {
                            return stack;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }

		return null;
	}

	/**
	 * Point lookup that returns a Card, a Stack or null. While a card is pressed, another stack
	 * yields the card under the point only if its face equals 1 and no card follows it, or the
	 * stack itself if the stack has no top card and contains the point. With no press, any
	 * placeholder stack containing the point is returned.
	 */
	private Object getDropTarget(int x, int y) {

        try {
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View view = getChildAt(i);
                if (view instanceof Placeholder) {
                    Stack stack = ((Placeholder) view).getStack();
                    if (dragInfo != null) {
                        if (!dragInfo.card.stack.equals(stack)) {
                            Card card = stack.getTouchedCard(x, y);
                            if (card != null && card.face == 1 && card.nextCard == null) {
                                return card;
                            }

                            if (stack.topCard == null && stack.contains(x, y)) {
                                return stack;
                            }

                        }
                    } else if (stack.contains(x, y)) {
                        return stack;
                    }
                }
            }
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }

		return null;
	}

	/**
	 * Returns the card reported by the last-added placeholder whose stack has a card at the point;
	 * it returns null if none does or if a lookup throws.
	 */
	private Card getTouchedCard(int x, int y) {

        try {
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View view = getChildAt(i);
                if (view instanceof Placeholder) {
                    Card card = ((Placeholder) view).getStack().getTouchedCard(x, y);
                    if (card != null) {
                        return card;
                    }
                }
            }
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }
		return null;
	}

    /**
     * Shows the WinningStats dialog at most once per run, and only while the app reports an active
     * game. The flag is set before the try block, so a failing show is not retried.
     */
    private void doWinningStats() {
        Debugging.d(TAG, "doWinningStats() called");

        if (bStatsShown) {
            return;
        }
        bStatsShown = true;

        try {
            if (QuabetraApp.isGameActive()) {
                AppCompatActivity activity = (AppCompatActivity) getContext();

                WinningStats dialog = new WinningStats();
                dialog.show(activity.getSupportFragmentManager(), "winning-status");
            }
        }
        catch (Exception ex) {
            Debugging.reportError(ex);
        }
    }

	/**
	 * Collects the cards, resets the flags, builds the sequence for the given id and starts it.
	 * The start listener marks the animation as playing and may start the looping tune; the end
	 * listener waits three seconds, then stops the tune and shows the stats. The id must be one of
	 * the ANIMATION constants so that getAnimation returns an AnimatorSet with content.
	 */
	public void doWinningAnimation(int animation) {
		initCards();
		mAnimationInterrupted = false;
		mCurAnimation = animation;
        bStatsShown = false;
		mAnimatorSet = (AnimatorSet) getAnimation(animation);
		mAnimatorSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
                mAnimationPlaying = true;

                if (Preferences.isWinningSoundsEnabled()) {

                    // The sound level is a percentage mapped to MediaPlayer's 0 to 1 range; 75
                    // becomes 0.75 for both channels.
                    float volume = ((float)Preferences.getSoundLevel()) / 100f;
                    player = MediaPlayer.create(getContext(), R.raw.standardtune);
                    player.setVolume(volume, volume);
                    player.setLooping(true);
                    player.start();
                }
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				Debugging.d(TAG, "onAnimationEnd");

				mAnimationPlaying = false;

                // The stats appear three seconds after the last frame, and any music still playing
                // is stopped at that point.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (player != null && player.isPlaying()) {
                                player.stop();
                                player.release();
                                player = null;
                            }

                            doWinningStats();
                        } catch (Exception ex) {
                            Debugging.reportError(ex);
                        }
                    }
                }, 3000);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

		});
		mAnimatorSet.start();
	}

	/**
	 * For a 1080 px wide screen the nominal card is 135 wide and 135 * 141 / 94 = 202 high after
	 * integer truncation.
	 */
	private void initValues() {
		mCardsList.clear();
		mScreenWidth = Utils.getScreenWidth();
		mScreenHeight = getBoardHeight();
		mCardWidth = mScreenWidth / 8;
		mCardHeight = mCardWidth * 141 / 94;
	}

	/**
	 * Each Card child is turned to face 1, has its position noted as a gathering slot and is
	 * listed for the animation; placeholders and other views are skipped.
	 */
	private void initCards() {
		initValues();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Card) {
				Card cardView = (Card) child;
				cardView.flipToFace(1);
				checkGatheredCardPositions(cardView);
				mCardsList.add(cardView);
			}
		}
	}

	/**
	 * A position is added only if it is not already present, so 52 cards piled on four spots give
	 * four slots.
	 */
	private void checkGatheredCardPositions(Card cardView) {
		boolean found = false;
		Point point = new Point((int) cardView.getX(), (int) cardView.getY());
		for (int i = 0; i < mCardGatheredPositions.size(); i++) {
			if (mCardGatheredPositions.get(i).equals(point)) {
				found = true;
				break;
			}
		}
		if (!found)
			mCardGatheredPositions.add(point);
	}

	/**
	 * Linear search that returns the first listed card with this suit and rank, or null; cards
	 * created later for the word animation are not in the list.
	 */
	private Card findCard(int suit, int rank) {
		for (int i = 0; i < mCardsList.size(); i++) {
			Card cardView = mCardsList.get(i);
			if (cardView.suit == suit && cardView.rank == rank) {
				return cardView;
			}
		}
		return null;
	}

	/**
	 * When fewer than four distinct positions were found, four slots are placed in a row near the
	 * top and a gathering step is queued first. With a card of 135 by 202, the slots are at x 16,
	 * 167, 319 and 471, all at y 40. The steps play one after another, and any other id yields an
	 * empty set.
	 */
	private Animator getAnimation(int animation) {
		List<Animator> animatorList = new ArrayList<Animator>();
		boolean needGatheringAnimation = false;
		if (mCardGatheredPositions.size() < 4) {
			needGatheringAnimation = true;
			mCardGatheredPositions.clear();
			for (int i = 0; i < 4; i++) {
				mCardGatheredPositions.add(new Point(mCardWidth * 9
						* i / 8 + mCardWidth / 8, mCardHeight / 5));
			}
		}
		if (animation == ANIMATION_WORD) {
			if (needGatheringAnimation) {
				animatorList.add(getGatheringAnimation());
			}
			animatorList.add(getWordAnimation(needGatheringAnimation));
		} else if (animation == ANIMATION_WINNING) {
			if (needGatheringAnimation) {
				animatorList.add(getGatheringAnimation());
			}
			animatorList.add(getWinningPrepareAnimation(needGatheringAnimation));
			animatorList.add(getWinningAnimation());
		} else if (animation == ANIMATION_WATERFALL) {
			if (needGatheringAnimation) {
				animatorList.add(getGatheringAnimation());
			}
			animatorList.add(getWaterFallPrepareAnimation(needGatheringAnimation));
			animatorList.add(getWaterFallAnimation());
		} else if (animation == ANIMATION_BOUNCING) {
			if (needGatheringAnimation) {
				animatorList.add(getGatheringAnimation());
			}
			animatorList.add(getBouncingAnimation(needGatheringAnimation));
		}
		AnimatorSet set = new AnimatorSet();
		set.playSequentially(animatorList);
		return set;
	}

	/**
	 * Moves every card over 200 ms to the slot for its suit: suits 1 to 4 go to slots 3, 1, 0 and
	 * 2, counting from zero. Suits outside 1 to 4 would index past the table.
	 */
	private Animator getGatheringAnimation() {
		int indices[] = { 4, 2, 1, 3 };
		List<Animator> animations = new ArrayList<Animator>();
		for (int i = 0; i < mCardsList.size(); i++) {
			Card card = mCardsList.get(i);
			Point dest = mCardGatheredPositions.get(indices[card.suit - 1] - 1);
			Animator x = ObjectAnimator.ofFloat(card, "x", new float[] {
					card.getX(), dest.x }).setDuration(PERIOD_CARDS_GATHERING);
			Animator y = ObjectAnimator.ofFloat(card, "y", new float[] {
					card.getY(), dest.y }).setDuration(PERIOD_CARDS_GATHERING);
			animations.add(x);
			animations.add(y);
		}
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animations);
		return set;
	}

	/**
	 * Takes the next phrase from the comma-separated cardWords preference in round robin, splits
	 * it at the pipe into two lines, then picks fontFactor (how many times smaller each card
	 * becomes) and spacingFactor from the longer line's length, the layout class and the
	 * orientation. The cards then move, shrink and rotate into the letters over three seconds.
	 */
	private Animator getWordAnimation(boolean needGatheringAnimation) {
		String[] lines = null;
        String cardWords = Utils.getSimplePref("cardWords", "WINNING BIG IN|THE NEW YEAR!");

		String[] words = cardWords.split(",");//all words are separated by comma
        // The modulo keeps a stored index in range when the list has shrunk: an index of 5 with 3
        // phrases selects phrase 2, after which the stored index wraps to 0.
        int index = Utils.getSimplePref("cardWordsIndex", 0) % words.length;

		if (index < words.length-1) {
            Utils.setSimplePref("cardWordsIndex", index + 1);
		}
		else {
            Utils.setSimplePref("cardWordsIndex", 0);
		}
		lines = words[index].split("\\|");//word is separated by pipe
		// Any phrase that does not split into exactly two lines falls back to the fixed pair
		// below.
		if (lines.length != 2) {
			Debugging.e(TAG, "getWordAnimation, cardWords not initialized, " + cardWords);
			lines = new String[]{"WELL", "PLAYED!"};
		}

        float heightExtra = mCardHeight / 10.0f;
        float widthExtra = mCardWidth / 5.0f;
		float fontFactor;
		// how much the horizontal spread of the letters is compressed around the centre
		float spacingFactor = 0.65f;
		int maxWordLength = Math.max(lines[0].length(), lines[1].length());

		if (Utils.isTabletLayout()) {

            if (maxWordLength >= 18) {
                fontFactor = 11.0f;
                spacingFactor = 0.5f;
            } else if (maxWordLength >= 16) {
                fontFactor = 10.0f;
                spacingFactor = 0.5f;
            } else if (maxWordLength >= 14) {
                fontFactor = 8.0f;
                spacingFactor = 0.6f;
            } else if (maxWordLength >= 12) {
                fontFactor = 7.0f;
                spacingFactor = 0.6f;
            } else if (maxWordLength >= 10) {
                fontFactor = 6.0f;
                spacingFactor = 0.6f;
            }
            else {
                fontFactor = 5.0f;
                spacingFactor = 0.8f;
            }
		} else if (Utils.isLargeLayout()) {

			if (maxWordLength >= 18) {
				if (Utils.isPortrait()) {
					fontFactor = 9.0f;
					spacingFactor = 0.5f;
				} else {
					fontFactor = 11.0f;
					spacingFactor = 0.5f;
				}
			} else if (maxWordLength >= 16) {
				if (Utils.isPortrait()) {
					fontFactor = 9.0f;
					spacingFactor = 0.55f;
				} else {
					fontFactor = 10.0f;
					spacingFactor = 0.5f;
				}
			} else if (maxWordLength >= 14) {
				// For 14 and 15 characters the default spacing of 0.65 is kept.
				fontFactor = Utils.isPortrait() ? 7 : 9.0f;
			} else if (maxWordLength >= 12) {
				fontFactor = 8.0f;
				spacingFactor = 0.7f;
			} else if (maxWordLength >= 10) {
				fontFactor = Utils.isPortrait() ? 7 : 8.0f;
				spacingFactor = 0.7f;
			} else {
				if (Utils.isPortrait()) {
					fontFactor = 4f;
					spacingFactor = 0.75f;
				} else {
					fontFactor = 7f;
					spacingFactor = 0.7f;
				}
			}
		} else {
			if (maxWordLength >= 18) {
				if (Utils.isPortrait()) {
					if (Utils.getSwDp() >= 360)
						spacingFactor = 0.6f;
					else
						spacingFactor = 0.5f;
					fontFactor = 11.0f;
				} else {
					fontFactor = 9.0f;
					spacingFactor = 0.5f;
				}
			} else if (maxWordLength >= 17) {
				if (Utils.isPortrait()) {
					if (Utils.getSwDp() >= 360)
						spacingFactor = 0.6f;
					else
						spacingFactor = 0.5f;
					fontFactor = 10.0f;
				} else {
					fontFactor = 9.0f;
					spacingFactor = 0.5f;
				}
			} else if (maxWordLength >= 16) {
				if (Utils.isPortrait()) {
					if (Utils.getSwDp() >= 360)
						spacingFactor = 0.6f;
					else
						spacingFactor = 0.5f;
					fontFactor = 9.0f;
				} else {
					fontFactor = 9.0f;
					spacingFactor = 0.6f;
				}
			} else if (maxWordLength >= 15) {
				// At 360 dp smallest width or more, the default spacing of 0.65 is kept.
				if (Utils.isPortrait()) {
					if (Utils.getSwDp() < 360)
						spacingFactor = 0.6f;
					fontFactor = 8.0f;
				} else {
					fontFactor = 9.0f;
					spacingFactor = 0.6f;
				}
			} else if (maxWordLength >= 14) {
				if (Utils.isPortrait()) {
					if (Utils.getSwDp() < 360)
						spacingFactor = 0.6f;
					fontFactor = 8.0f;
				} else {
					fontFactor = 9.0f;
					spacingFactor = 0.7f;
				}
			} else if (maxWordLength >= 13) {
				if (Utils.isPortrait()) {
					if (Utils.getSwDp() >= 360)
						spacingFactor = 0.7f;
					else
						spacingFactor = 0.6f;
					fontFactor = 8.0f;
				} else {
					fontFactor = 8.0f;
					spacingFactor = 0.7f;
				}
			} else if (maxWordLength >= 12) {
				if (Utils.isPortrait()) {
					if (Utils.getSwDp() >= 360)
						spacingFactor = 0.7f;
					else
						spacingFactor = 0.6f;
					fontFactor = 8.0f;
				} else {
					fontFactor = 8.0f;
					spacingFactor = 0.7f;
				}
			} else if (maxWordLength >= 11) {
				if (Utils.isPortrait()) {
					fontFactor = 7.0f;
				} else {
					fontFactor = 8.0f;
				}
				spacingFactor = 0.7f;
			} else if (maxWordLength >= 10) {
				if (Utils.isPortrait()) {
					if (Utils.getSwDp() >= 360)
						fontFactor = 6.0f;
					else
						fontFactor = 6.5f;
				} else {
					fontFactor = 8.0f;
				}
				spacingFactor = 0.7f;
			} else {
				if (Utils.isPortrait()) {
					spacingFactor = 0.8f;
					fontFactor = 5.0f;
				} else {
					spacingFactor = 0.9f;
					fontFactor = 7.0f;
				}
			}
		}

		// The alphabet is initialised from the card size divided by fontFactor, then each letter
		// cell grows by a fifth of a card width and a tenth of a card height; for a 135 by 202
		// card, the width grows by 27 and the height by 20.2.
		CardAlphabet.init(mCardWidth / fontFactor, mCardHeight / fontFactor);
		CardAlphabet.lettersWidth += widthExtra;
		CardAlphabet.lettersHeight += heightExtra;

		List<Animator> animations = new ArrayList<Animator>();
		Random random = new Random();
		int cardSet = Preferences.getCardSet();
		// The two lines are centred vertically on the board and shifted down three quarters of a
		// line in landscape; a 1710 px board with 100 px lines starts at 755.
		float y = mScreenHeight / 2 - CardAlphabet.lettersHeight * ((float) lines.length / 2.0f);
		if (Utils.isLandscape())
		{
			y = (float) (y + CardAlphabet.lettersHeight * 0.75);
		}
		Debugging.d(TAG, "Animation: y=" + y);
		int cardViewIndex = 0;
		for (String line : lines) {
			// Each line is centred horizontally by starting half its character count of cells left
			// of centre; spaces only advance x.
			float x = mScreenWidth / 2 - line.length() / 2.0f * CardAlphabet.lettersWidth;

			for (char c : line.toCharArray()) {

				if (c == ' ') {
					x += CardAlphabet.lettersWidth;
				} else {
					Letter letter = CardAlphabet.Letters.get(String.valueOf(c));
					for (int j = 0; j < letter.NumCards; j++) {
						Card view = null;
						// Existing cards are used in list order, and once they run out, extra
						// cards with random rank 1 to 13 and suit 1 to 4 are created at the right
						// edge of the screen.
						if (cardViewIndex < mCardsList.size()) {
							view = mCardsList.get(cardViewIndex);
						} else {
							view = Card.createCardForAnimation(getContext(),
                                    random.nextInt(13)+1,
                                    random.nextInt(4)+1,
                                    cardSet);
							addCard(view, mScreenWidth, 0);
						}
						// The target is centred on the letter's card position, then x is pulled
						// toward the screen centre: on a 1080 px screen, targetX 740 at spacing
						// 0.65 becomes 540 + 200 * 0.65 = 670.
						float targetX = x + letter.cardPositionXForIndex(j)
								- mCardWidth / 2;
						float targetY = y + letter.cardPositionYForIndex(j)
								- mCardHeight / 2;
						float targetRotation = (float) Math.toDegrees(letter
								.cardPositionRotationForIndex(j));
						Animator animatorX = ObjectAnimator.ofFloat(view, "x",
								new float[] { mScreenWidth / 2 + (targetX - mScreenWidth / 2) * spacingFactor }).setDuration(PERIOD_CARDS_FORM_WORD);
						Animator animatorY = ObjectAnimator.ofFloat(view, "y",
								new float[] { targetY }).setDuration(PERIOD_CARDS_FORM_WORD);
						Animator animatorScaleX = ObjectAnimator.ofFloat(view,
								"scaleX", new float[] { 1.0f / fontFactor }).setDuration(PERIOD_CARDS_FORM_WORD);
						Animator animatorScaleY = ObjectAnimator.ofFloat(view,
								"scaleY", new float[] { 1.0f / fontFactor }).setDuration(PERIOD_CARDS_FORM_WORD);
						animations.add(animatorX);
						animations.add(animatorY);
						animations.add(animatorScaleX);
						animations.add(animatorScaleY);
						// A rotation animator is added only for cards whose letter position is
						// tilted.
						if (targetRotation != 0) {
							Animator animatorRotation = ObjectAnimator.ofFloat(
									view, "rotation",
									new float[] { targetRotation }).setDuration(PERIOD_CARDS_FORM_WORD);
							animations.add(animatorRotation);
						}
						++cardViewIndex;
					}

					x += CardAlphabet.lettersWidth;
				}
			}
			y += CardAlphabet.lettersHeight;
		}

        // A plain view covering the screen is added after the cards, so it is drawn above them and
        // takes taps; any tap interrupts the animation.
        View animatorOverlay = new View(getContext());
        animatorOverlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                interruptAnimation();
            }
        });

        MainActivity mainActivity = (MainActivity)getContext();
        LayoutParams animatorOverlayParams = new LayoutParams(
                (int) mainActivity.getScreenWidth(),
                (int) mainActivity.getScreenHeight(), 0, 0);

        addView(animatorOverlay, animatorOverlayParams);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(animations);
		// Forming waits one second after gathering so the gathered piles are visible first.
		set.setStartDelay(needGatheringAnimation ? PERIOD_CARDS_WAITING_GATHERED : 0);
		return set;
	}

	/**
	 * Over two seconds each card slides to a random x that keeps it on screen and bobs at the
	 * first slot's y. The bob height is random, under half a card height. mScreenWidth -
	 * mCardWidth and mCardHeight / 2 must be positive for Random.nextInt.
	 */
	private Animator getWaterFallPrepareAnimation(boolean needGatheringAnimation) {
		Random random = new Random();
		List<Animator> animations = new ArrayList<Animator>();

		for (int i = 0; i < mCardsList.size(); i++) {
			final Card card = mCardsList.get(i);
			int rd = random.nextInt(mScreenWidth - mCardWidth);
			final int distY = random.nextInt(mCardHeight / 2);
			animations.add(ObjectAnimator.ofFloat(card, "x", new float[] { rd }).setDuration(PERIOD_CARDS_WATERFALL_PREPARING));
			final float PI = (float) Math.PI;
			ValueAnimator value = ValueAnimator.ofFloat(5 * PI, 0).setDuration(PERIOD_CARDS_WATERFALL_PREPARING);
			value.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float radian = ((Float) animation.getAnimatedValue())
							.floatValue();
					// damped bounce above the first gathering position
					double y = Math.abs(Math.sin(radian)) * distY
							* (1 - radian / (5 * Math.PI));
					card.setY(mCardGatheredPositions.get(0).y + (int) y);
				}

			});
			animations.add(value);
		}

		AnimatorSet set = new AnimatorSet();
		set.playTogether(animations);
		set.setStartDelay(needGatheringAnimation ? PERIOD_CARDS_WAITING_GATHERED : 0);
		set.addListener(new Animator.AnimatorListener()
        {

            @Override
			public void onAnimationStart(Animator animation)
            {
                // After a gathering step, the start callback pauses 1.2 seconds on the thread that
                // delivers it before rebuilding the views.
                if (needGatheringAnimation)
				{
					try {
						Thread.sleep(1200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

                Random random = new Random();
                // Clearing the children drops placeholders and any earlier overlay, so only the
                // animation cards and a new overlay remain.
                removeAllViews();
                // Shuffles by swapping position i with a random lower j and adding the card that
                // lands at i, so views go in from the end of the list to the start and list entry
                // 0 is drawn on top.
                for (int i = mCardsList.size() - 1; i >= 1; --i) {
                    int j = random.nextInt(i);
                    Card temp = mCardsList.get(j);
                    mCardsList.set(j, mCardsList.get(i));
                    mCardsList.set(i, temp);
                    addView(temp);
                }
                if (!mCardsList.isEmpty()) {
                    addView(mCardsList.get(0));
                }

                View animatorOverlay = new View(getContext());
                animatorOverlay.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        interruptAnimation();
                    }
                });

                MainActivity mainActivity = (MainActivity)getContext();
                LayoutParams animatorOverlayParams = new LayoutParams(
                        (int) mainActivity.getScreenWidth(),
                        (int) mainActivity.getScreenHeight(), 0, 0);

                addView(animatorOverlay, animatorOverlayParams);

            }

            @Override
			public void onAnimationEnd(Animator animation) {
            }

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

		});
		return set;
	}

	/**
	 * Each card falls to the board's height over 3 to 4.47 seconds (rate 1.00 to 1.49), while
	 * every frame shifts x by speed times the sine of its own angle. The angle starts between
	 * -0.98 and 1 times pi / 4 and flips sign whenever the card passes an edge, so it bounces
	 * sideways. The x animator's value is unused; it only supplies frame callbacks.
	 */
	private Animator getWaterFallAnimation() {
		List<Float> radianList = new ArrayList<Float>();
		Random random = new Random();

		for (int i = 0; i < mCardsList.size(); i++) {
			double radian = (1 - random.nextInt(100) / 50.0f) * Math.PI / 4;
			radianList.add((float) radian);
		}
		// The sideways step is per frame, not per unit of time; a 135 px card moves 5.4 px times
		// the sine of its angle each frame.
		final float speed = mCardWidth / 25.0f;

		List<Animator> animations = new ArrayList<Animator>();
		for (int i = 0; i < mCardsList.size(); i++) {
			final Card cardView = mCardsList.get(i);
			float rate = (1 + random.nextInt(50) / 100.0f);
			final int finalI = i;
			long duration = (long) (PERIOD_CARDS_WATERFALL * rate);
			Animator animatorY = ObjectAnimator.ofFloat(cardView, "y",
					new float[] { mScreenHeight }).setDuration(duration);
			ValueAnimator animatorX = ValueAnimator.ofFloat(0, mScreenHeight).setDuration(duration);
			animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float x = (float) (cardView.getX() + speed
							* Math.sin(radianList.get(finalI)));
					cardView.setX(x);
					if (x < 0 || x > mScreenWidth - mCardWidth) {
						radianList.set(finalI, -radianList.get(finalI));
					}
				}
			});
			animations.add(animatorY);
			animations.add(animatorX);
		}

		AnimatorSet set = new AnimatorSet();
		set.playTogether(animations);
		return set;
	}

	/**
	 * Moves each card over two seconds to its place and angle in the winning figure at delta 0,
	 * after a one second delay that applies even without gathering. On start, it pauses 1.2
	 * seconds, then re-adds the cards by suit in the order 1, 4, 3, 2, and within a suit from rank
	 * 13 down, so lower ranks are drawn on top; a new overlay goes last.
	 */
	private Animator getWinningPrepareAnimation(boolean needGatheringAnimation) {
		List<Animator> animations = new ArrayList<Animator>();
		for (int i = 0; i < mCardsList.size(); i++) {
			Card cardView = mCardsList.get(i);
			Point point = getWinningCardPosition(cardView, 0);
			float orientation = getWinningCardRotationInDegree(cardView, 0);
			animations.add(ObjectAnimator.ofFloat(cardView, "x",
					new float[] { point.x }).setDuration(PERIOD_CARDS_WINNING_PREPARING));
			animations.add(ObjectAnimator.ofFloat(cardView, "y",
					new float[] { point.y }).setDuration(PERIOD_CARDS_WINNING_PREPARING));
			animations.add(ObjectAnimator.ofFloat(cardView, "rotation",
					new float[] { orientation }).setDuration(PERIOD_CARDS_WINNING_PREPARING));
		}

		final int indices[] = { 1, 4, 3, 2 };
        AnimatorSet set = new AnimatorSet();
		set.playTogether(animations);
		set.setStartDelay(PERIOD_CARDS_WAITING_GATHERED);
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				removeAllViews();
				for (int k = 0; k < 4; k++) {
					for (int rank = 13; rank > 0; --rank) {
						Card find = findCard(indices[k], rank);
						if (find != null) {
							addView(find);
						}
					}
				}

                final View animatorOverlay = new View(getContext());
                animatorOverlay.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        interruptAnimation();
                    }
                });

                MainActivity mainActivity = (MainActivity)getContext();
                LayoutParams animatorOverlayParams = new LayoutParams(
                        (int) mainActivity.getScreenWidth(),
                        (int) mainActivity.getScreenHeight(), 0, 0);

                addView(animatorOverlay, animatorOverlayParams);

            }

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

		});
		return set;
	}

	/**
	 * Sweeps a phase from 0 to 6 pi linearly over six seconds, which is three sways, and on every
	 * frame places every card for delta = sin(phase) times pi / 3; at phase pi / 2 the delta is
	 * about 1.047. When it ends, the card with suit 2 and rank 13 shows a back image for 200 ms
	 * and then gets its face image again; if that card is missing, nothing happens.
	 */
	private Animator getWinningAnimation() {
		final int cardSet = Preferences.getCardSet();
		ValueAnimator animator = ValueAnimator.ofFloat(0,
				(float) (2 * Math.PI * 3)).setDuration(PERIOD_CARDS_WINNING);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				float radian = ((Float) animation.getAnimatedValue())
						.floatValue();
                double rad = radian % (2 * Math.PI);
                float delta = (float)(Math.sin(rad) * ROTATION_CARDS_WINNING);

                for (int i = 0; i < mCardsList.size(); i++) {
					Card cardView = mCardsList.get(i);
					Point point = getWinningCardPosition(cardView, delta);
					float rotation = getWinningCardRotationInDegree(cardView, delta);
					cardView.setX(point.x);
					cardView.setY(point.y);
					cardView.setRotation(rotation);
				}
			}
		});
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(new ValueAnimator.AnimatorListener() {

			@Override
			public void onAnimationEnd(Animator animation) {
				final Card winkCard = findCard(2, 13);
				if (winkCard == null)
					return;

				Context context = QuabetraApp.getAppContext();

				Drawable drawable = ContextCompat.getDrawable(context, context.getResources().getIdentifier("cardback_1_red", "drawable", context.getPackageName()));
				winkCard.setImageDrawable(drawable);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						String savedCardImagePath = Card.makeImageNameForRank(13, 2, cardSet);
						Drawable drawable = ContextCompat.getDrawable(context, context.getResources().getIdentifier(savedCardImagePath, "drawable", context.getPackageName()));
						winkCard.setColorFilter(null);
						winkCard.setImageDrawable(drawable);
					}
				}, PERIOD_CARDS_WINNING_WINK);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		return animator;
	}

	/**
	 * Returns the top-left corner of a card in the winning figure. Cards lie around the board
	 * centre at a radius of a third of the shorter side, truncated to whole pixels, with an angle
	 * chosen by suit and rank, plus delta. Example on a 1080 by 1710 board with a 135 by 202 card:
	 * suit 4, rank 1 has radius 360 and angle pi / 2, giving (473, 394). An unknown suit sits at
	 * the centre.
	 */
	private Point getWinningCardPosition(Card cardView, float delta) {
		int x, y, cx, cy;
		float distance;
		double radian = 3 * Math.PI / 4;
		int centerX = mScreenWidth / 2;
		int centerY = mScreenHeight / 2;
		distance = Math.min(mScreenWidth, mScreenHeight) / 3;
		switch (cardView.suit) {
		case 1: {
			if (cardView.rank != 13) {
				// these cards fan out around a centre that itself moves with delta
				distance = distance * 4 / 9;
                cx = (int) (centerX - distance * Math.sin(delta));
                cy = (int) (centerY - distance * Math.cos(delta));
				// The centre itself circles by delta at 4/9 of the radius (160 for 360), and ranks
				// step pi / 33 clockwise from delta - pi / 3 at twice that reduced radius; the
				// shared delta is not added again.
				radian = delta - Math.PI / 3
						- (cardView.rank - 1) * (Math.PI / 33);
				x = (int) (cx + distance * 2 * Math.cos(radian)) - mCardWidth
						/ 2;
				y = (int) (cy - distance * 2 * Math.sin(radian)) - mCardHeight / 2;
				return new Point(x, y);
			}
			// A suit 1 king sits at 3/7 of the radius at angle pi / 4, and a suit 2 king at the
			// same radius at the default 3 pi / 4.
			distance = distance * 3 / 7;
			radian = Math.PI / 4;
			break;
		}
		case 2: {
			if (cardView.rank == 13) {
				distance = distance * 3 / 7;
			} else {
				// Other suit 2 cards sit outside the circle on a radius of 360 + 67 + 86 = 513 in
				// the example, with ranks stepping pi / 22 from 3 pi / 4.
				distance = distance + mCardWidth / 2 + mCardHeight * 3 / 7;
				radian = 3 * Math.PI / 4 - (cardView.rank - 1)
						* (Math.PI / 22);
			}
			break;
		}
		case 3: {
			// Suits 3 and 4 spread ranks 1 to 13 over half circles that start at -pi / 2 and pi /
			// 2, stepping pi / 13 clockwise.
			radian = -Math.PI / 2 - (cardView.rank - 1) * (Math.PI / 13);
			break;
		}
		case 4: {
			radian = Math.PI / 2 - (cardView.rank - 1) * (Math.PI / 13);
			break;
		}
		default: {
			distance = 0;
			radian = 0;
			break;
		}
		}
		radian += delta;
		cx = (int) (centerX + distance * Math.cos(radian)) - mCardWidth / 2;
		cy = (int) (centerY - distance * Math.sin(radian)) - mCardHeight / 2;
		return new Point(cx, cy);
	}

	/**
	 * Gives each card's tilt in degrees from a per-suit and per-rank angle with delta subtracted;
	 * suit 3, rank 1 at delta 0 gives -90 degrees, and kings of suits 1 and 2 are fixed at -168
	 * and 168 degrees before delta.
	 */
	private float getWinningCardRotationInDegree(Card cardView, float delta) {
		double radian;
		switch (cardView.suit) {
		case 1: {
			if (cardView.rank == 13) {
				radian = -14 * Math.PI / 15;
			} else {
				radian = (cardView.rank - 1) * (Math.PI / 22) + Math.PI / 4
						- Math.PI;
			}
			break;
		}
		case 2: {
			if (cardView.rank == 13) {
				radian = 14 * Math.PI / 15;
			} else {
				radian = Math.PI / 2
						- (3 * Math.PI / 4 - (cardView.rank - 1)
								* (Math.PI / 22));
			}
			break;
		}
		case 3: {
			radian = -Math.PI / 2 + (cardView.rank - 1) * (Math.PI / 13);
			break;
		}
		case 4: {
			radian = (cardView.rank - 1) * (Math.PI / 13) + Math.PI / 2;
			break;
		}
		default: {
			radian = 0;
			break;
		}
		}
		return (float) Math.toDegrees(radian - delta);
	}

	/**
	 * Bounces every card along a ground line half a card above the board bottom as a series of
	 * |sin| arcs while it moves right and reflects off the right edge. Each card starts after a
	 * delay set by suit and rank, and kings and queens have their own start x, speed and height
	 * tables. The first quarter arc carries a card from its gathering slot down to its start x on
	 * the ground.
	 */
	private Animator getBouncingAnimation(boolean needGatheringAnimation) {
		float groundY = mScreenHeight - mCardHeight / 2;
		float regularSpeed, kingInitX, queenInitX, kingSpeed, queenSpeed;
		regularSpeed = mScreenWidth * 3/4;
		kingSpeed = mScreenWidth/3;
		queenSpeed = mScreenWidth * 8/3;

        // initial destination of the regular cards, looked up by suit
        List<Float> initX = new ArrayList<Float>();
		// Entry 0 is never used by suits 1 to 4; the other entries are read by card.suit.
		initX.add(0.0f);
		initX.add((float)(mScreenWidth/4 + mCardHeight));
		initX.add((float)(mScreenWidth/4 + 2*mCardHeight));
		initX.add((float)(mScreenWidth/4));
		initX.add((float)(mScreenWidth/4 + 3*mCardHeight));

        kingInitX = mScreenWidth/6;
        queenInitX = 3*mScreenWidth/4;

        float[] distances = new float[3];
        distances[0] = 2*groundY/3;
        distances[1] = groundY/2;
        distances[2] = groundY/3;

        float[] kingDistances = new float[4];
        kingDistances[0] = 6*groundY/7;
        kingDistances[1] = 5*groundY/7;
        kingDistances[2] = 4*groundY/7;
        kingDistances[3] = 3*groundY/7;

        float[] queenDistances = new float[]{4*groundY/5, 3*groundY/5, groundY/2, 2*groundY/5};

		// Start values come from the card's gathering slot through the same suit table as
		// getGatheringAnimation; startY is the slot's height above the ground.
		float[] startX = new float[mCardsList.size()];
		float[] startY = new float[mCardsList.size()];
		int indices[] = { 4, 2, 1, 3 };
		for (int i = 0; i < mCardsList.size(); i++) {
			Card card = mCardsList.get(i);
			Point point = mCardGatheredPositions.get(indices[card.suit - 1]- 1);
			startX[i] = point.x;
			startY[i] = groundY - point.y;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0,
				PERIOD_CARDS_BOUNCING).setDuration(PERIOD_CARDS_BOUNCING);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The value passes through the decelerating interpolator, so it runs from 0 to
				// 30000 but does not advance evenly in real time.
				long time = (long) ((Float) animation.getAnimatedValue()).floatValue();
				long rankInterval = 90;
				long[] intervalList = { 1, 2, 0, 3 };
				for (int i = 0; i < mCardsList.size(); i++) {
					Card card = mCardsList.get(i);
					// Suits above 4 are skipped and never move.
					if (card.suit - 1 < intervalList.length) {
                        long diff;
                        if (card.rank == 13) {
                            diff = rankInterval * intervalList[card.suit - 1] + 1000;
                        }
						else if (card.rank == 12) {
                            diff = rankInterval * intervalList[card.suit - 1] + 1100;
                        }
						else {
                            // Regular cards start 180 times the suit's interval value plus 90 per
                            // rank above 1; suit 1 rank 1 starts at 180, and kings start 90 times
                            // the interval value plus 1000.
                            diff = rankInterval * 2 * intervalList[card.suit - 1] + rankInterval * (card.rank - 1);
                        }
                        long period = time - diff;
						if (period > 0) {
							double radian;
                            float targetInitX, targetSpeed, targetDistance;

                            if (card.rank == 13) {
                                // A king's arc lasts 2000 ms; at period 0 the radian is -pi / 2
                                // and cycles is 0, so x equals startX and y equals the slot's y,
                                // and at period 1000 the card reaches kingInitX on the ground.
                                radian = period / 4000.0 * Math.PI * 2 - Math.PI / 2;
                                int cycles = (int)Math.ceil(radian / Math.PI);
                                targetInitX = kingInitX;
                                targetSpeed = cycles == 0 ? (targetInitX - startX[i]) * 4 : kingSpeed;
                                // After the first quarter, arc heights cycle through the card's
                                // table: arc 1 uses entry 0, arc 5 uses entry 0 again for kings.
                                targetDistance = cycles == 0 ? startY[i] : kingDistances[(cycles - 1) % kingDistances.length];
                            }
                            else if (card.rank == 12) {
                                // Queens move at half the rate, taking 8000 ms per two arcs
                                // instead of 4000.
                                radian = period / 8000.0 * Math.PI * 2 - Math.PI / 2;
                                int cycles = (int)Math.ceil(radian / Math.PI);
                                targetInitX = queenInitX;
                                targetSpeed = cycles == 0 ? (targetInitX - startX[i]) * 4 : queenSpeed;
                                targetDistance = cycles == 0 ? startY[i] : queenDistances[(cycles - 1) % queenDistances.length];
                            }
                            else {
                                radian = period / 4000.0 * Math.PI * 2 - Math.PI / 2;
                                int cycles = (int)Math.ceil(radian / Math.PI);
                                targetInitX = initX.get(card.suit);
                                targetSpeed = cycles == 0 ? (targetInitX - startX[i]) * 4 : regularSpeed;
                                targetDistance = cycles == 0 ? startY[i] : distances[(cycles - 1) % distances.length];
                            }

                            // reflect at the right edge so the cards go back and forth
                            float x = (float) (targetInitX + radian / (2 * Math.PI) * targetSpeed) % (2 * (mScreenWidth - mCardWidth));
                            // The modulo and fold make x bounce between 0 and screen width minus
                            // card width: with a range of 945, x 1200 folds to 1890 - 1200 = 690.
                            if (x > mScreenWidth - mCardWidth) {
                                x = 2 * (mScreenWidth - mCardWidth) - x;
                            }

							card.setX(x);

                            float y = (float) (groundY - Math.abs(Math.sin(radian) * targetDistance));
							card.setY(y);
						}
					}
				}
			}
		});
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setStartDelay(needGatheringAnimation ? PERIOD_CARDS_WAITING_GATHERED : 0);
		animator.addListener(new ValueAnimator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				// Cards are re-added from rank 13 down, and within a rank in suit order 4, 2, 1,
				// 3, so low ranks are drawn on top; a new overlay is added last.
				removeAllViews();
				int[] indices = { 4, 2, 1, 3 };
				for (int rank = 13; rank > 0; --rank) {
					for (int k = 0; k < 4; k++) {
						Card find = findCard(indices[k], rank);
						if (find != null) {
							addView(find);
						}
					}
				}

                final View animatorOverlay = new View(getContext());
                animatorOverlay.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        interruptAnimation();
                    }
                });

                MainActivity mainActivity = (MainActivity)getContext();
                LayoutParams animatorOverlayParams = new LayoutParams(
                        (int) mainActivity.getScreenWidth(),
                        (int) mainActivity.getScreenHeight(), 0, 0);

                addView(animatorOverlay, animatorOverlayParams);

            }

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		return animator;
	}

}
