/*
 * Card is an image view for one playing card: it holds rank, suit and face, loads a front bitmap
 * from PNG assets or from drawable resources, and links through nextCard to the card lying on it,
 * forming a chain up a stack. Many methods walk that chain recursively or in a loop: didMove
 * flags, deselection, drag setup and drop-back, covering counts and the illegal-move shake. Moves,
 * flips and shakes are bracketed by QuabetraApp's increment and decrement of animating objects,
 * which startDrag checks before a drag begins. Selection and hint frames are extra Card views
 * built from overlay drawables and added to the game board above this card.
 */
package com.quabetra.freecell.game;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.BitmapHelper;
import com.quabetra.freecell.helper.Ease;
import com.quabetra.freecell.helper.EasingInterpolator;
import com.quabetra.freecell.helper.SimpleAnimatorListener;

import java.io.IOException;

/**
 * Card object
 */
public class Card extends AppCompatImageView {

    private final static String TAG = "Card";

    /**
     * Face codes; makeImageNameForRank writes the face number into the image name, and only
     * CARDCLASS_FACE_UP makes flipToFace show the front bitmap.
     */
    public static final int CARDCLASS_FACE_UP = 1;
    public static final int CARDCLASS_FACE_DOWN = 2;
    public static final int CARDCLASS_FACE_EITHER = 3;
    /**
     * Suit codes; makeImageNameForRank maps them to other digits in image names, and isSameColorAs
     * pairs club with spade and diamond with heart.
     */
    public static final int CARDCLASS_SUIT_SPADE = 1;
    public static final int CARDCLASS_SUIT_CLUB = 2;
    public static final int CARDCLASS_SUIT_DIAMOND = 3;
    public static final int CARDCLASS_SUIT_HEART = 4;

    public int rank;
    /**
     * Stays face down after construction, because the constructors use their face argument only to
     * pick the image name.
     */
    public int face = CARDCLASS_FACE_DOWN;
    public int suit;
    public boolean selected;
    /**
     * Null on the top card of a chain, which ends every walk that follows nextCard.
     */
    public Card nextCard;  // the card covering this one
    /**
     * Copied from the stack in setStack and written out by toXmlElement.
     */
    public int stackID;
    public Bitmap frontBitmap;

    public Stack stack;

    /**
     * Selection frame view, added to the board by select and removed by deselect.
     */
    private Card mSelectedCard;
    /**
     * Hint frame view, created by enableHint and removed by clearHint.
     */
    private Card mHintCard;

    /**
     * Stays 0 until setID is called; equals compares this value alone, ignoring rank and suit.
     */
    private int ID;
    /**
     * Position recorded by initializeDrag; while it is null, endDrag does nothing.
     */
    private PointF origLoc;
    private boolean _didMove;
    /**
     * Read from the active game once, when the card is built; endDrag counts a move beyond either
     * slop on its axis as a drag.
     */
    private float SLOP_X = GameCache.getInstance().getActiveGame().getTapSensitivity();
    private float SLOP_Y = GameCache.getInstance().getActiveGame().getTapSensitivity();

    /**
     * Set by animateAutoplayHint and cleared by clearHint; while false, alpha updates are skipped
     * and the pulse is not posted again.
     */
    private boolean mAnimateNextCard;
    /**
     * Posted after each fade-in and fade-out so the hint pulse repeats.
     */
    private Runnable mNextCardAnimation = new Runnable() {
        @Override
        public void run() {
            animateAutoplayHint();
        }
    };

    /**
     * Widths up to 63 use the 63x94 asset folder, wider cards use 84x126. The image is shown at
     * once, but the card is not added to the board; the IOException goes to the caller.
     */
    private Card(Context context, String resourceName) throws IOException {
        super(context);

        String assetFilename = (Constants.CARDCLASS_WIDTH <= 63 ? "63x94/" : "84x126/") + resourceName + ".png";
        frontBitmap = BitmapHelper.getInstance().getFrontImage(context, assetFilename);
        setImageBitmap(frontBitmap);
    }

    /**
     * Used for overlay frames and animation cards; a failure to set the image is reported, not
     * thrown.
     */
    private Card(Context context, int resource) {
        super(context);

        try {
            setImageResource(resource);
        } catch (Throwable t) {
            Debugging.reportError(t);
        }
    }

    /**
     * A face of -1 skips image loading and board registration. Otherwise the front bitmap is
     * loaded but not shown until flipToFace is called with face up.
     */
    public Card(Context context, int rank, int suit, int face) {
        super(context);
        setSoundEffectsEnabled(false);
        this.suit = suit;
        this.rank = rank;
        if (face != -1) {
            // create the front resource name
            String front = makeImageNameForRank(rank, suit, face);

            // A missing asset throws IOException and a missing drawable gives id 0. In both cases
            // the error is logged, frontBitmap stays null and the card is not added to the board.
            if (QuabetraApp.isAmazon()) {
                String assetFilename = (Constants.CARDCLASS_WIDTH <= 63 ? "63x94/" : "84x126/") + front + ".png";
                try {
                    frontBitmap = BitmapHelper.getInstance().getFrontImage(context, assetFilename);
                    QuabetraApp.getGameBoard().addCard(this);
                } catch (IOException e) {
                    Debugging.e("CARD", "Invalid card resource, filename=" + front);
                }
            } else {
                int resourceId = context.getResources().getIdentifier(front, "drawable", context.getPackageName());
                if (resourceId == 0) {
                    Debugging.e("CARD", "Invalid card resource, filename=" + front);
                } else {
                    frontBitmap = BitmapHelper.getInstance().getFrontImage(context, resourceId);
                    QuabetraApp.getGameBoard().addCard(this);
                }
            }
        }
    }

    /**
     * Builds the image name as tcard_, a suit digit, the rank, then a face suffix. For example,
     * rank 5 spade face 1 gives tcard_1_5_1, and rank 12 heart face 2 gives tcard_2_12_2. An
     * unknown suit is logged and leaves out the suit part.
     */
    public static String makeImageNameForRank(int rank, int suit, int face) {
        StringBuilder builder = new StringBuilder();
        builder.append("tcard_");

        switch (suit) {
            case CARDCLASS_SUIT_SPADE:
                builder.append("1_");
                break;
            case CARDCLASS_SUIT_CLUB:
                builder.append("0_");
                break;
            case CARDCLASS_SUIT_DIAMOND:
                builder.append("3_");
                break;
            case CARDCLASS_SUIT_HEART:
                builder.append("2_");
                break;
            default:
                Debugging.e(TAG, "Invalid suit, " + suit);
                break;
        }

        builder.append(rank);
        // Ranks 2 to 10 with face 1 or 2 share the suffix _1. Aces, ranks above 10 and face 3 keep
        // their own face number, so rank 1 club face 2 gives tcard_0_1_2.
        if (face <= CARDCLASS_FACE_DOWN && rank != 1 && rank <= 10) {
            builder.append("_1");
        } else {
            builder.append("_" + face);
        }

        return builder.toString();
    }

    public void setID(int id) {
        ID = id;
    }

    /**
     * Any two Card objects with the same ID are equal, even when they hold different ranks or
     * suits.
     */
    public boolean equals(Object obj) {
        return obj != null
                && obj instanceof Card
                && ID == ((Card) obj).ID;
    }

    /**
     * Outputs an XML element that represents the card.
     *
     * @return the XML text
     */
    public String toXmlElement() {
        // All values are ints, so no escaping is done; rank 12, suit 4, face 1 and stackID 3 give
        // <card rank="12" suit="4" face="1" stackID="3"/>.
        String r = " rank=\"" + rank + "\"";
        String s = " suit=\"" + suit + "\"";
        String f = " face=\"" + face + "\"";
        String id = " stackID=\"" + stackID + "\"";
        return "<card" + r + s + f + id + "/>";
    }

    /**
     * Returns null when the image cannot be found or building the card throws, so callers must
     * check. The card it returns has no rank or suit set and is not added to the board.
     */
    public static Card createCardForAnimation(Context context, int rank, int suit, int face) {
        // create the front resource name
        String front = makeImageNameForRank(rank, suit, face);
        Card card = null;

        try {
            if (QuabetraApp.isAmazon()) {
                try {
                    card = new Card(context, front);
                } catch (IOException e) {
                    Debugging.e("CARD", "Invalid card resource, filename=" + front);
                }
            } else {
                int resourceId = context.getResources().getIdentifier(front, "drawable", context.getPackageName());
                if (resourceId == 0) {
                    Debugging.e("CARD", "Invalid card resource, filename=" + front);
                } else {
                    card = new Card(context, resourceId);
                }
            }
        } catch (Throwable t) {
            Debugging.reportError(t);
        }

        return card;
    }

    /**
     * Reloads frontBitmap for whichFace but leaves face as it is. Only a face-up card repaints
     * now; a face-down card shows the new front at its next flip to face up.
     */
    public void facesChanged(Context context, int whichFace) {
        // create the front resource name
        String front = makeImageNameForRank(rank, suit, whichFace);

        if (QuabetraApp.isAmazon()) {
            String assetFilename = (Constants.CARDCLASS_WIDTH <= 63 ? "63x94/" : "84x126/") + front + ".png";
            try {
                frontBitmap = BitmapHelper.getInstance().getFrontImage(context, assetFilename);
                if (face == CARDCLASS_FACE_UP) {
                    flipToFace(face);
                }
            } catch (IOException e) {
                Debugging.e("CARD", "Invalid card resource, filename=" + front);
            }
        } else {
            int resourceId = context.getResources().getIdentifier(front, "drawable", context.getPackageName());
            if (resourceId == 0) {
                Debugging.e("CARD", "Invalid card resource, filename=" + front);
            } else {
                frontBitmap = BitmapHelper.getInstance().getFrontImage(context, resourceId);
                if (face == CARDCLASS_FACE_UP) {
                    flipToFace(face);
                }
            }
        }
    }

    /**
     * Used in the debug log lines of select, drag and hint methods.
     */
    public String toString() {
        String info = "ID=" + ID;
        info += ", rank=" + rank;
        info += ", suit=" + suit;
        return info;
    }

    /**
     * Returns true if the card did move, otherwise false.
     */
    public boolean didMove() {
        return _didMove;
    }

    /**
     * Sets the didMove flag on this card and on the card above this card, etc.
     *
     * @param flag true or false
     */
    public void setDidMove(boolean flag) {
        // Walks from this card up the nextCard chain, so a dragged group shares a single flag
        // value.
        Card curCard = this;
        while (curCard != null) {
            curCard._didMove = flag;
            curCard = curCard.nextCard;
        }
    }

    /**
     * True only when this rank is exactly one above the other; a 7 on a 6 is true, a 7 on a 5 is
     * false, and null is false. Colour is not checked.
     */
    public boolean isKingHigherThan(Card card) {
        return card != null && rank == card.rank + 1;
    }

    public boolean isSameSuitAs(Card card) {
        return card != null && suit == card.suit;
    }

    /**
     * Equal suits always match; otherwise clubs and spades match each other, as do diamonds and
     * hearts. Any other suit code matches only itself.
     */
    public boolean isSameColorAs(Card card) {
        if (card != null) {
            if (card.suit == suit) {
                return true;
            } else if (suit == CARDCLASS_SUIT_CLUB && card.suit == CARDCLASS_SUIT_SPADE) {
                return true;
            } else if (suit == CARDCLASS_SUIT_SPADE && card.suit == CARDCLASS_SUIT_CLUB) {
                return true;
            } else if (suit == CARDCLASS_SUIT_DIAMOND && card.suit == CARDCLASS_SUIT_HEART) {
                return true;
            } else return suit == CARDCLASS_SUIT_HEART && card.suit == CARDCLASS_SUIT_DIAMOND;
        }

        return false;
    }

    /**
     * Returns the number of cards covering this card.
     *
     * @return the number of covering cards or 0 if no cards covers this one
     */
    public int numCoveringCards() {
        // Counts nextCard links above this card; for a chain A, B, C, calling it on A returns 2.
        int nofCoveringCards = 0;
        Card curCard = this;
        while ((curCard = curCard.nextCard) != null) {
            nofCoveringCards++;
        }

        return nofCoveringCards;
    }

    /**
     * bringToFront comes before the frame is added, so the frame draws above this card. The new
     * frame starts at 0,0, so setPostion places it there without animating.
     */
    public void select() {
        Debugging.d(TAG, "select(), " + toString());
        selected = true;
        bringToFront();
        mSelectedCard = new Card(getContext(), R.drawable.card_selection);
        int x = (int) getX();
        int y = (int) getY();
        QuabetraApp.getGameBoard().addCard(mSelectedCard);
        mSelectedCard.setPostion(x, y);
    }

    /**
     * Recursion clears selection and removes frames on every card up the chain.
     */
    public void deselect() {
        selected = false;
        if (mSelectedCard != null) {
            QuabetraApp.getGameBoard().removeView(mSelectedCard);
            mSelectedCard = null;
        }

        if (nextCard != null) {
            nextCard.deselect();
        }
    }

    /**
     * A null stack is ignored, keeping the previous stack and stackID.
     */
    public void setStack(Stack stack) {
        if (stack != null) {
            this.stack = stack;
            this.stackID = stack.stackID;
        }
    }

    /**
     * requestLayout is needed for the new width and height to take effect. The layout params must
     * already exist, which means the view has been added to a parent.
     */
    public void scaleAndPosition(int x, int y) {
        getLayoutParams().width = Constants.CARDCLASS_WIDTH;
        getLayoutParams().height = Constants.CARDCLASS_HEIGHT;
        setX(x);
        setY(y);
        requestLayout();
    }

    /**
     * Card speed runs 0 to 100, and speed 50 gives a 200 ms base. Speed 100 lowers the base by 200
     * to 0 ms, and speed 0 raises it by 200 to 400 ms. A further 250 ms is scaled by distance over
     * the board's largest distance, so speed 75 over half that distance gives 100 + 125 = 225 ms.
     */
    public int getMoveDuration(int toX, int toY) {
        // calculate time considering the card speed settings
        double cardSpeed = Preferences.getCardSpeed() / 100.0f;
        double timeOffset = 0;
        if (cardSpeed > 0.50) {
            timeOffset = -(cardSpeed - 0.50f) * 400;
        } else if (cardSpeed < 0.50) {
            timeOffset = (0.50f - cardSpeed) * 400.0f;
        }
        int minTime = 200 + (int) timeOffset;

        double fromX = getX();
        double fromY = getY();

        double distanceX = fromX - toX;
        double distanceY = fromY - toY;
        double distance = Math.sqrt((distanceX * distanceX) + (distanceY * distanceY));
        double maxPossibleDistance = QuabetraApp.getGameBoard().maxPossibleDistance();
        double timeIncrement = (distance * 250) / maxPossibleDistance;

        return (int) (minTime + timeIncrement);
    }

    /**
     * Sets the absolute position of the card. The function will animate card movement
     * when necessary.
     *
     * @param x the new X origin
     * @param y the new Y origin
     */
    public void setPostion(int x, int y) {
        // With animations off the card jumps to the new spot and the duration is never computed.
        if (Game.AnimationsDisabled) {
            setX(x);
            setY(y);
        } else {
            int duration = getMoveDuration(x, y);
            setPositionWithDuration(x, y, duration);
        }
    }

    public void setPositionWithDuration(int x, int y, int duration) {
        // A card still at 0,0, such as a newly added view, is placed directly. Otherwise the
        // animating count rises before start and falls when the set ends, so isAnimating covers
        // the whole move.
        if (!Game.AnimationsDisabled && (getX() != 0 || getY() != 0)) {
            QuabetraApp.incrementAnimatingObjects();
            ObjectAnimator animX = ObjectAnimator.ofFloat(this, "x", x);
            ObjectAnimator animY = ObjectAnimator.ofFloat(this, "y", y);
            AnimatorSet set = new AnimatorSet();
            set.addListener(new SimpleAnimatorListener() {
                public void onAnimationEnd(Animator animation) {
                    QuabetraApp.decrementAnimatingObjects();
                }
            });

            set.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
            set.setDuration(duration);
            set.playTogether(animX, animY);
            set.start();
        } else {
            setX(x);
            setY(y);
        }
    }

    public void setPostion(Point loc) {
        setPostion(loc.x, loc.y);
    }

    /**
     * Flips the card to another face.
     *
     * @param newFace the new face
     */
    public void flipToFace(int newFace) {
        // Turning to a face other than up only records the value; no image is changed here.
        face = newFace;
        if (face == CARDCLASS_FACE_UP) {
            setImageBitmap(frontBitmap);
        }
    }

    /**
     * Flips the card to another face with animation.
     *
     * @param newFace the new face
     */
    public void flipAnimatedFromRightToFace(final int newFace) {
        // Speed 50 gives 120 ms per half, speed 100 gives 45 ms and speed 0 gives 220 ms. Phase A
        // turns the card edge-on to -90 degrees and swaps the image when it ends. Phase B starts
        // one duration later and turns from 90 back to 0. The count rises once here and falls only
        // when phase B ends.
        if (newFace == face) {
            return;
        }

        // calculate time considering the card speed settings
        double cardSpeed = Preferences.getCardSpeed() / 100.0f;
        double timeOffset = 0;
        if (cardSpeed > 0.50) {
            timeOffset = -(cardSpeed - 0.50f) * 150;
        } else if (cardSpeed < 0.50) {
            timeOffset = (0.50f - cardSpeed) * 200.0f;
        }
        int duration = 120 + (int) timeOffset;
        Debugging.d(TAG, "flipAnimatedFromRightToFace(), duration=" + duration);

        QuabetraApp.incrementAnimatingObjects();
        ObjectAnimator phaseA = ObjectAnimator.ofFloat(this, "rotationY", 0f, -90f);
        phaseA.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // flip to new card
                flipToFace(newFace);
            }
        });

        ObjectAnimator phaseB = ObjectAnimator.ofFloat(this, "rotationY", 90f, 0f);
        phaseB.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                QuabetraApp.decrementAnimatingObjects();
            }
        });

        phaseA.setDuration(duration);
        phaseA.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
        phaseA.start();
        phaseB.setDuration(duration);
        phaseB.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
        phaseB.setStartDelay(duration);
        phaseB.start();
    }

    /**
     * Flips the card to another face with animation.
     *
     * @param newFace the new face
     */
    public void flipAnimatedFromLeftToFace(final int newFace) {
        // Works like flipAnimatedFromRightToFace but turns the opposite way: 0 to 90 degrees, then
        // -90 back to 0.
        if (newFace == face) {
            return;
        }

        // calculate time considering the card speed settings
        double cardSpeed = Preferences.getCardSpeed() / 100.0f;
        double timeOffset = 0;
        if (cardSpeed > 0.50) {
            timeOffset = -(cardSpeed - 0.50f) * 150;
        } else if (cardSpeed < 0.50) {
            timeOffset = (0.50f - cardSpeed) * 200.0f;
        }
        int duration = 120 + (int) timeOffset;
        Debugging.d(TAG, "flipAnimatedFromLeftToFace(), duration=" + duration);

        QuabetraApp.incrementAnimatingObjects();
        ObjectAnimator phaseA = ObjectAnimator.ofFloat(this, "rotationY", 0f, 90f);
        phaseA.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // flip to new card
                flipToFace(newFace);
            }
        });

        ObjectAnimator phaseB = ObjectAnimator.ofFloat(this, "rotationY", -90f, 0f);
        phaseB.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                QuabetraApp.decrementAnimatingObjects();
            }
        });

        phaseA.setDuration(duration);
        phaseA.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
        phaseA.start();
        phaseB.setDuration(duration);
        phaseB.setInterpolator(new EasingInterpolator(Ease.SINE_IN_OUT));
        phaseB.setStartDelay(duration);
        phaseB.start();
    }

    /**
     * Enables the hint for the card.
     */
    public void enableHint() {
        // Only a face-up card gets a frame. The frame sits 4 dp up and left and is 8 dp larger, so
        // it rims the card by 4 dp on each side. Covering cards are then brought to front so they
        // draw over the frame.
        Debugging.d(TAG, "enableHint(), " + toString());
        if (face == CARDCLASS_FACE_UP) {
            bringToFront();
            mHintCard = new Card(getContext(), R.drawable.hint_selection);
            int x = ((int) getX()) - Utils.getDIP(4);
            int y = ((int) getY()) - Utils.getDIP(4);
            QuabetraApp.getGameBoard().addCard(mHintCard);
            mHintCard.setPostion(x, y);
            mHintCard.getLayoutParams().width += Utils.getDIP(8);
            mHintCard.getLayoutParams().height += Utils.getDIP(8);
            mHintCard.animateAutoplayHint();
        }
        Card curCard = nextCard;
        while (curCard != null) {
            curCard.bringToFront();
            curCard = curCard.nextCard;
        }
    }

    public void clearHint() {
        // A face-down card or one without a frame is left untouched.
        Debugging.d(TAG, "clearHint(), " + toString());
        if (face == CARDCLASS_FACE_UP && mHintCard != null) {
            // Stops the frame's fading cycle, so the removed frame is let go.
            mHintCard.mAnimateNextCard = false;
            QuabetraApp.getGameBoard().removeView(mHintCard);
            mHintCard = null;
        }
    }

    public void noMoveAnimation() {
        // The sound and the shake follow separate preferences, and the count rises once for the
        // whole chain.
        if (Preferences.isIllegalMoveSoundEnabled()) {
            Utils.playSound(R.raw.illegal_move);
        }

        if (Preferences.isIllegalMoveAnimationEnabled()) {
            QuabetraApp.incrementAnimatingObjects();
            noMoveAnimationInternal();
        }
    }

    /**
     * Shakes 5 dp left, 5 dp right, then back to the x taken at the start. AnimatorSet.setDuration
     * gives each phase 50 ms, so the shake lasts 150 ms. The covering cards shake by recursion,
     * and only the top card, which has no nextCard, brings the animating count back down. A
     * selection overlay's shake ends the same way, so it is counted as it starts.
     */
    private void noMoveAnimationInternal() {
        // The starting x is captured so that phase 3 returns the card exactly there.
        float x = getX();
        ObjectAnimator phase1 = ObjectAnimator.ofFloat(this, "x", x - Utils.getDIP(5));
        ObjectAnimator phase2 = ObjectAnimator.ofFloat(this, "x", x + Utils.getDIP(5));
        ObjectAnimator phase3 = ObjectAnimator.ofFloat(this, "x", x);
        AnimatorSet set = new AnimatorSet();
        if (nextCard == null) {
            set.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    QuabetraApp.decrementAnimatingObjects();
                }
            });
        } else {
            // Recursion starts every covering card's shake before this set starts, so the whole
            // group shakes together.
            nextCard.noMoveAnimationInternal();
        }
        set.setDuration(50);
        set.playSequentially(phase1, phase2, phase3);
        set.start();

        if (mSelectedCard != null) {
            QuabetraApp.incrementAnimatingObjects();
            mSelectedCard.noMoveAnimationInternal();
        }
    }

    /**
     * Returns whether the point is inside the area of the card.
     *
     * @param x the point X coordinate
     * @param y the point Y coordinate
     * @return true or false
     */
    public boolean contains(int x, int y) {
        // Uses the current position and laid-out size; Rect.contains excludes the right and bottom
        // edges.
        int thisX = (int) getX();
        int thisY = (int) getY();
        Rect thisRect = new Rect(thisX, thisY, thisX + getWidth(), thisY + getHeight());
        return thisRect.contains(x, y);
    }

    /**
     * Checks whether this card intersects another card.
     *
     * @param card the other card
     * @return true if the cards intersect.
     */
    public boolean intersects(Card card) {
        // Rect.intersect needs a real overlap, so cards that only touch at an edge return false.
        // It alters only the local thisRect.
        int otherX = (int) card.getX();
        int otherY = (int) card.getY();
        Rect otherRect = new Rect(otherX, otherY, otherX + card.getWidth(), otherY + card.getHeight());

        int thisX = (int) getX();
        int thisY = (int) getY();
        Rect thisRect = new Rect(thisX, thisY, thisX + getWidth(), thisY + getHeight());

        return thisRect.intersect(otherRect);
    }

    /**
     * Initializes the card for a drag operation.
     */
    public void initializeDrag() {

        // if there's a next card and we are dragging from the waste pile then return
        if (nextCard != null && stack.isWasteStack) {
            // A covered card on the waste stack is left out, so only the uncovered waste card is
            // set up for dragging.
            return;
        }

        // Each card in the chain records its own origin through the recursion below, and its
        // didMove flag is cleared.
        origLoc = new PointF(getX(), getY());
        setDidMove(false);

        if (nextCard != null) {
            nextCard.initializeDrag();
        }
    }

    /**
     * Starts a drag operation.
     */
    public void startDrag() {

        // if there's a next card and we are dragging from the waste pile then return
        if (nextCard != null && stack.isWasteStack) {
            return;
        }

        // No drag starts while QuabetraApp reports animation in progress.
        if (QuabetraApp.isAnimating()) {
            return;
        }

        Debugging.d(TAG, "startDrag()," + toString());
        if (selected) {
            // Deselecting from the stack's bottom card clears frames along its whole chain.
            stack.bottomCard.deselect();
        }

        // Bringing this card forward before recursing leaves each covering card drawn above the
        // one below it.
        bringToFront();
        if (nextCard != null) {
            nextCard.startDrag();
        }
    }

    /**
     * This function is called on the first card of a drag card sequence.
     *
     * @param x event x
     * @param y event y
     */
    public void endDrag(float x, float y) {
        Debugging.d(TAG, "endDrag()," + toString());
        if (origLoc != null) {
            // With a tap sensitivity of 10, a release at 4 and 12 away counts as dragged, because
            // 12 is greater than 10.
            float distanceX = Math.abs(x - origLoc.x);
            float distanceY = Math.abs(y - origLoc.y);
            boolean dragged = distanceX > SLOP_X || distanceY > SLOP_Y;
            _endDrag(x, y, dragged);
        }
    }

    /**
     * Private implementation for end drag.
     *
     * @param x       event x
     * @param y       event y
     * @param dragged whether the card was moved beyond the tap sensitivity
     */
    private void _endDrag(float x, float y, boolean dragged) {
        Debugging.d(TAG, "_endDrag()," + toString());
        bringToFront();
        if (origLoc == null) {
            Debugging.e(TAG, "origLoc == null!");
            return;
        }

        // A drag whose didMove flag is still false eases back to origLoc over 300 ms and is
        // counted as an animation. A tap snaps back at once.
        if (dragged) {
            if (!didMove()) {
                Debugging.d(TAG, "animat to x=" + origLoc.x + ", y=" + origLoc.y);
                ObjectAnimator animX = ObjectAnimator.ofFloat(this, "x", origLoc.x);
                ObjectAnimator animY = ObjectAnimator.ofFloat(this, "y", origLoc.y);
                AnimatorSet set = new AnimatorSet();
                set.addListener(new SimpleAnimatorListener() {
                    public void onAnimationEnd(Animator animation) {
                        QuabetraApp.decrementAnimatingObjects();
                    }
                });
                set.setDuration(300);
                set.setInterpolator(new EasingInterpolator(Ease.SINE_OUT));
                set.playTogether(animX, animY);
                set.start();
                QuabetraApp.incrementAnimatingObjects();
            }
        } else {
            setX(origLoc.x);
            setY(origLoc.y);
        }

        if (nextCard != null) {
            // The dragged result from the first card applies to the whole chain; x and y are only
            // passed on, shifted by the stack's face-up displacement.
            nextCard._endDrag(x + stack.faceUpDisplaceX,
                    y + stack.faceUpDisplaceY, dragged);
        }
    }

    /**
     * Fades the frame in from 0 to 255 over one second, then out over one second, then posts
     * itself again. The cycle repeats every two seconds until clearHint clears the flag. It is not
     * counted as an animating object, so it does not block drags.
     */
    private void animateAutoplayHint() {
        ValueAnimator anim1 = ValueAnimator.ofInt(0, 0xFF);
        anim1.setDuration(1000);
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!mAnimateNextCard) {
                    return;
                }
                setImageAlpha((int) animation.getAnimatedValue());
            }
        });

        ValueAnimator anim2 = ValueAnimator.ofInt(0xFF, 0);
        anim2.setDuration(1000);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!mAnimateNextCard) {
                    return;
                }
                setImageAlpha((int) animation.getAnimatedValue());
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimateNextCard) {
                    QuabetraApp.postRunnable(mNextCardAnimation);
                }
            }
        });

        // The flag is set before start, so each run keeps the cycle alive unless clearHint resets
        // it in between.
        mAnimateNextCard = true;
        set.play(anim1);
        set.play(anim2).after(anim1);
        set.start();
    }
}
