/*
 * An ImageView showing the empty-slot image for one stack. changePlaceholder stores an id, and
 * facesChanged turns that id into a resource name. The bitmap comes from a size-specific asset
 * path when QuabetraApp.isAmazon() is true, otherwise from a drawable resource. Each instance
 * registers itself with the game board when it is built and can record the stack it marks.
 * contains and intersects test taps and dragged cards against its current on-screen bounds.
 */
package com.quabetra.freecell.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.helper.BitmapHelper;

import java.io.IOException;

/**
 * @note A placeholder class to manage the placed of "placeholder" icons.
 */
public class Placeholder extends ImageView {

    private static final String TAG = "Placeholder";

    //Placeholders
    public static final int PLACEHOLDER_NONE = 0;
    /**
     * Ids 1 to 13 follow card rank numbering, ace 1 through king 13; 0 means no image at all.
     */
    public static final int PLACEHOLDER_REDEAL = 16;
    public static final int PLACEHOLDER_BLANK = 17;
    public static final int PLACEHOLDER_A = 1;
    public static final int PLACEHOLDER_2 = 2;
    public static final int PLACEHOLDER_3 = 3;
    public static final int PLACEHOLDER_4 = 4;
    public static final int PLACEHOLDER_5 = 5;
    public static final int PLACEHOLDER_6 = 6;
    public static final int PLACEHOLDER_7 = 7;
    public static final int PLACEHOLDER_8 = 8;
    public static final int PLACEHOLDER_9 = 9;
    public static final int PLACEHOLDER_10 = 10;
    public static final int PLACEHOLDER_J = 11;
    public static final int PLACEHOLDER_Q = 12;
    public static final int PLACEHOLDER_K = 13;
    public static final int PLACEHOLDER_R = 14;
    public static final int PLACEHOLDER_X = 15;

    /**
     * Selects the resource name in getResourceName; set only through changePlaceholder.
     */
    private int mID;

    //The stack this placeholder belongs to
    private Stack mStack;


    public Placeholder(Context context, int id) {
        super(context);
        setSoundEffectsEnabled(false);
        // Runs before registration and relies on super having attached the context that
        // facesChanged reads through getContext.
        changePlaceholder(id);

        //Register with the game board upon creation
        QuabetraApp.getGameBoard().addPlaceholder(this);
    }


    /**
     * @note Returns the image resource name for the current placeholder id.
     */
    private String getResourceName() {
        // An id with no case leaves just the prefix, which then fails lookup and keeps the old
        // image.
        String str = "placeholder_";

        switch (mID) {
            case PLACEHOLDER_A: str += "a"; break;
            case PLACEHOLDER_2: str += "2"; break;
            case PLACEHOLDER_3: str += "3"; break;
            case PLACEHOLDER_4: str += "4"; break;
            case PLACEHOLDER_5: str += "5"; break;
            case PLACEHOLDER_6: str += "6"; break;
            case PLACEHOLDER_7: str += "7"; break;
            case PLACEHOLDER_8: str += "8"; break;
            case PLACEHOLDER_9: str += "9"; break;
            case PLACEHOLDER_10: str += "10"; break;
            case PLACEHOLDER_J: str += "j"; break;
            case PLACEHOLDER_Q: str += "q"; break;
            case PLACEHOLDER_K: str += "k"; break;
            case PLACEHOLDER_R: str += "r"; break;
            case PLACEHOLDER_X: str += "x"; break;
            case PLACEHOLDER_REDEAL: str += "redeal"; break;
            case PLACEHOLDER_BLANK: str += "blank"; break;
        }

        return str;
    }


    public void changePlaceholder(int id) {

        mID = id;

        // Clearing skips resource loading entirely, so no card-set lookup happens for an empty
        // slot.
        if (mID == PLACEHOLDER_NONE) setImageBitmap(null);
        else {
            int cardSet = Preferences.getCardSet();
            facesChanged(getContext(), cardSet);
        }
    }

    public void facesChanged(Context context, int cardSet) {

        String filename = getResourceName();
        // Card set 5 has its own image variant, so a king placeholder becomes "placeholder_k_5".
        if (cardSet == 5) filename += "_5";

        Bitmap b = null;
        if (QuabetraApp.isAmazon()) {

            // A card width of 63 or less picks the small folder, so width 84 loads
            // "84x126/placeholder_k.png".
            String path = (Constants.CARDCLASS_WIDTH <= 63 ? "63x94/" : "84x126/");
            path += filename + ".png";

            try { b = BitmapHelper.getInstance().getPlaceholder(context, path); }
            catch (IOException ioe) { Debugging.e(TAG, "Invalid card resource, filename=" + filename);
            }
        } else { //use android resources instead

            // getIdentifier returns 0 when no drawable has that name; the error is logged and b
            // stays null.
            int resId = getResources().getIdentifier(filename, "drawable", context.getPackageName());

            if (resId == 0) Debugging.e(TAG, "Invalid card resource, filename=" + filename);
            else b = BitmapHelper.getInstance().getPlaceholder(context, resId);
        }

        // On any load failure the previously shown bitmap stays in place.
        if (b != null) {
            setImageBitmap(b);
        }
    }


    public void setStack(Stack stack) {
        mStack = stack;
    }


    public Stack getStack() {
        return mStack;
    }


    /**
     * @note Sizes the placeholder to the card dimensions and positions it
     * onscreen.
     */
    public void scaleAndPosition(int left, int top) {

        // getLayoutParams must already be non-null, so the view has to be added to a parent before
        // this is called.
        getLayoutParams().width = Constants.CARDCLASS_WIDTH;
        getLayoutParams().height = Constants.CARDCLASS_HEIGHT;
        setX(left);
        setY(top);

        requestLayout();
    }


    /**
     * @note Returns true if the x,y coordinate resides within the boundaries of
     * the placeholder.
     */
    public boolean contains(int x, int y) {

        // Rect.contains excludes the right and bottom edges, so at x 10 with width 84 it accepts x
        // 10 through 93.
        int phLeft = (int)getX();
        int phTop = (int)getY();
        Rect ph = new Rect(phLeft, phTop, phLeft + getWidth(),
                phTop + getHeight());
        return ph.contains(x, y);
    }

    public boolean intersects(Card card) {
        int cLeft = (int) card.getX();
        int cTop = (int) card.getY();
        Rect cr = new Rect(cLeft, cTop, cLeft + card.getWidth(),
                cTop + card.getHeight());

        int phLeft = (int)getX();
        int phTop = (int)getY();
        Rect ph = new Rect(phLeft, phTop, phLeft + getWidth(),
                phTop + getHeight());

        // Rect.intersect also shrinks ph to the overlap, which only affects this local copy; edges
        // that merely touch give false.
        boolean intersects = ph.intersect(cr);

        return intersects;
    }

}
